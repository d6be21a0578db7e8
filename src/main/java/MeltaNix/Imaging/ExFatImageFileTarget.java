package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWriteable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import FileSystems.ExFat.ExFATNoFreeClustersException;
import FileSystems.ExFatImageFile;

import java.io.IOException;

public class ExFatImageFileTarget implements ReadWriteable
{
    private final ExFatImageFile __File;
    private long __FreeSpaceBeforeStart = 0;
    private final RemoteImager __RemoteImager;
    private final byte __TargetNumber;
    /**
     * One zeroed buffer of 4096 sectors of 512 bytes (4096 * 512 = 2097152) is reused for every
     * gap-filling write.
     */
    private final CopyBuffer __EraseBuffer = new CopyBuffer(2097152); // 512*4096 = 2MB

    /**
     * Set from another thread to abort growing the file.
     */
    private volatile boolean __TerminateWrite;

    /**
     * Represent a given target of type ExFatImageFileTarget -
     * file image on ExFAT partition which can grow in size
     * and generally behaves as disk
     * @param targetNumber The invoker's target number
     * @param file The destination image file
     * @param remoteImager The current remote imager
     * @throws IOException An i/o exception occurred
     * @throws ATADeviceException An exception occurred referring to ATA devices
     */
    public ExFatImageFileTarget(int targetNumber, ExFatImageFile file, RemoteImager remoteImager) throws IOException, ATADeviceException
    {
        __File = file;
        // Free space is measured once, in 512-byte sectors, at construction, with the file's own
        // sectors added; later writes are checked against this snapshot.
        __FreeSpaceBeforeStart = ExFatImageFile.GetExFatOnDisk(__File).FileSystem().getFreeSpace()/512 + __File.SectorCount();
        __RemoteImager = remoteImager;
        __TargetNumber = (byte) targetNumber;

        // Zero-filled once here, so gap writes never need to clear the buffer again.
        __EraseBuffer.Fill(0, __EraseBuffer.Size(), (byte) 0);
    }

    /**
     * Returns whenever this target is restricted by ExFAT's free space.
     * If this flag is true it means that this target is a *.img file
     * which can keep on growing as long as there is free space on the ExFAT.
     * Otherwise the file is written as is.
     * @return Whenever this target is *.img file and can grow in size
     */
    private boolean IsGrowing()
    {
        // Any file name ending in "img" counts as growing, whether or not it has a dot before the
        // suffix.
        return __File.FileName().endsWith("img");
    }

    /**
     * Resets the underlying image file
     */
    @Override
    public void Reset()
    {
        __File.Reset();
    }

    @Override
    public ATAChannel Channel()
    {
        return __File.Channel();
    }

    @Override
    public byte Index()
    {
        return __File.Index();
    }

    @Override
    public ATADeviceLocation Location()
    {
        return __File.Location();
    }

    /**
     * Waits for the underlying image file to become ready
     * @param millis The timeout for the waiting
     * @return An ATAResult of the poll action
     */
    @Override
    public ATAResult WaitRDY(int millis)
    {
        return __File.WaitRDY(millis);
    }

    /**
     * Passes the power state to the underlying image file
     * @param value The power state to set
     */
    @Override
    public void SetPower(boolean value)
    {
        __File.SetPower(value);
    }

    /**
     * Terminates the writing process in progress by terminating the growing.
     */
    public void TerminateWrite()
    {
        __TerminateWrite = true;
    }

    /**
     * Used to write data onto given ExFatImageFileTarget's file
     * @param copyBuffer A buffer containing the received data
     * @param lba the lba to write to on the imagefile
     * @param sectorCount The sector count to write from the buffer
     * @param timeout Some specified timeout
     * @return The resulting disk result for the operation
     * @throws ATADeviceException The exception corresponding to ATA Devices API
     * @throws IOException An I/O exception occurred
     */
    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException
    {
        if (!IsGrowing())
        {
            // Non-growing files are written in place with no free-space check and no gap fill.
            return __File.WriteSectors(copyBuffer, lba, sectorCount, timeout);
        }
        else
        {
            //Before trying to write the given data to the file we need to check if
            // 1) ExFAT has sufficient free clusters
            // 2) the gap between the current file end and lba has to be filled with zeros
            if(lba + sectorCount > __FreeSpaceBeforeStart)
                throw new ExFATNoFreeClustersException(null);

            // A positive difference means the write starts past the current end of the file, so
            // the sectors in between must be written first.
            long diffStart = lba-__File.SectorCount();
            if (diffStart > 0)
            {
                // Reports 0% before the fill starts, so the caller sees progress even if the first
                // block is slow.
                __RemoteImager.NotifyGrowingProgress(__TargetNumber, (byte) 0, lba);
                byte progress = 0;
                long toErase = diffStart;
                long sizeBeforeErase = __File.SectorCount();
                int curBlock;
                // Fills from the old file end in blocks of at most 4096 sectors; for example, a
                // gap of 10000 sectors takes 4096, 4096, then 1808.
                for (long erased = 0;toErase - erased > 0; erased += curBlock)
                {
                    if (__TerminateWrite)
                    {
                        // An abort leaves the file partly grown; the gap sectors written so far
                        // stay in place.
                        return DiskResultWithData.Create(DiskResult.Aborted, 0);
                    }

                    // Progress comes from sectors erased before this block, so 100% is never
                    // reported inside the loop; the check also ignores backward steps.
                    byte curProgress = (byte)Math.round(100.0*((float) erased/toErase));
                    if(curProgress > progress && curProgress <= 100)
                    {
                        progress = curProgress;
                        __RemoteImager.NotifyGrowingProgress(__TargetNumber, progress, lba);
                    }
                    // Erasing in blocks of up to 4096 sectors
                    curBlock = (int) Math.min(4096L, toErase - erased);
                    // Each fill block gets a fixed 10000 timeout, separate from the caller's
                    // timeout.
                    DiskResultWithData resWithData = __File.WriteSectors(__EraseBuffer, sizeBeforeErase+erased, curBlock, 10000);
                    if (resWithData.DiskResult() != DiskResult.Ok)
                    {
                        // Some error.. Cannot write into the file
                        return resWithData;
                    }
                }
            }
        }

        // Reached only after any gap has been filled, so the file grows in order and ends up with
        // no holes.
        return __File.WriteSectors(copyBuffer, lba, sectorCount, timeout);
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException
    {
        return __File.Read(block, mode, timeOut, useReadLong, useTwoAllocationCount);
    }
}
