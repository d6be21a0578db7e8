package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Writes sectors to a disk from a byte array, a copy buffer or a byte buffer; the data starts at
 * the beginning of the source.
 */
public class WriteSectorsCommand implements Runnable
{
    protected final ATADisk __Disk;
    protected byte[] __ByteData;
    protected CopyBuffer __CopyBuffer;
    protected ByteBuffer __DirectByteBuffer;
    protected final long __LBA;
    protected final int __LBCount;
    protected final int __Timeout;
    protected DiskResultWithData __Result;

    public WriteSectorsCommand(ATADisk device, byte[] data, long startSector, int sectorCount, int timeout)
    {
        this(device, startSector, sectorCount, timeout);
        __ByteData = data;
    }

    public WriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long startSector, int sectorCount, int timeout)
    {
        this(device, startSector, sectorCount, timeout);
        __CopyBuffer = copyBuffer;
    }

    public WriteSectorsCommand(ATADisk device, ByteBuffer byteBuffer, long startSector, int sectorCount, int timeout)
    {
        this(device, startSector, sectorCount, timeout);
        __DirectByteBuffer = byteBuffer;
    }

    private WriteSectorsCommand(ATADisk device, long startSector, int sectorCount, int timeout)
    {
        __Disk = device;
        __LBA = startSector;
        __LBCount = sectorCount;
        __Timeout = timeout;
    }

    public DiskResultWithData Result()
    {
        return __Result;
    }

    /** The data source that is set: byte buffer, copy buffer or (wrapped) byte array. */
    protected ByteBuffer GetByteBuffer()
    {
        if (__DirectByteBuffer != null)
            return __DirectByteBuffer;
        return __CopyBuffer != null ? __CopyBuffer.Buffer() : ByteBuffer.wrap(__ByteData);
    }

    /** Without native buffers for the port, data goes through the common pool. */
    protected boolean UseCommonBufferInsteadNative()
    {
        return __Disk.NativePortNumber() < 0;
    }

    /**
     * Data outside direct memory is copied into a common buffer for the driver; returns that
     * buffer (the caller frees it), or null when the source can be used as it is.
     */
    protected CopyBuffer AllocateTempCommonBufferIfNeeded(ByteBuffer source) throws CopyBufferAllocationException
    {
        if (!UseCommonBufferInsteadNative() || source.isDirect())
            return null;
        CopyBuffer temp = CopyBufferManager.Instance().AllocateCommonBuffer(1, __Disk);
        // Only what fits is copied, so larger data meets the size check in run(); the sectors
        // after shorter data are zeros, not what the pool buffer held before.
        ByteBuffer data = source.duplicate().clear();
        data.limit(Math.min(data.capacity(), temp.Buffer().capacity()));
        temp.Buffer().clear();
        temp.Buffer().put(data);
        temp.Fill(data.limit(), Math.min(temp.Buffer().capacity(), __LBCount * 512) - data.limit(), (byte) 0);
        return temp;
    }

    /**
     * Waits for the disk and writes through DoWriteSectors (0 success, 2 timeout, other values an
     * error); an abort overrides the outcome.
     */
    public void run()
    {
        int size = __LBCount * 512;
        long start = System.nanoTime();
        DiskResult result = DiskResult.Error;
        CopyBuffer temp = null;
        try
        {
            ByteBuffer source = GetByteBuffer();
            temp = AllocateTempCommonBufferIfNeeded(source);
            ByteBuffer data = (temp == null ? source : temp.Buffer()).duplicate();
            if (size <= data.capacity())
            {
                data.clear().limit(size);
                int code = __Disk.WaitBeforeReadWrite() != ATAResult.ataOk ? 2
                        : __Disk.DoWriteSectors(data.slice(), -1, __Disk.LBA48Supported(), __LBA, __LBCount);
                result = code == 0 ? DiskResult.Ok : code == 2 ? DiskResult.Timeout : DiskResult.Error;
            }
        }
        catch (CopyBufferAllocationException e)
        {
            result = DiskResult.Error;
        }
        finally
        {
            if (UseCommonBufferInsteadNative() && temp != null)
                CopyBufferManager.Instance().Free(temp);
        }
        if (__Disk.IsAborted())
        {
            __Disk.CancelAbortCurrentOperation();
            result = DiskResult.Aborted;
        }
        __Result = new DiskResultWithData(result, size, __LBA, __LBCount, (System.nanoTime() - start) / 1000);
        __Disk.SetLastWriteResult(result);
    }
}
