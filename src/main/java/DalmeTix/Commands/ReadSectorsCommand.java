package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.IComplexDisk;
import DalmeTix.Enums.IOMode;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Reads sectors of a disk into a pooled copy buffer, which carries the outcome. Sectors that
 * could not be read come back as zeroes.
 */
public class ReadSectorsCommand implements Runnable
{
    protected final ATADisk __Disk;
    protected long __LBA;
    protected int __LBCount;
    protected IOMode __Mode;
    protected int __Timeout;
    protected boolean __UseReadLong;
    protected int __AllocationCount = 1;
    /** The buffer read into; null until run() got one. */
    protected CopyBuffer __Result;

    public ReadSectorsCommand(ATADisk device)
    {
        __Disk = device;
    }

    public void Set(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        __LBA = LBA;
        __LBCount = LBCount;
        __Mode = mode;
        __Timeout = timeout;
        __UseReadLong = useReadLong;
        __AllocationCount = allocationCount;
    }

    public CopyBuffer Result()
    {
        return __Result;
    }

    /**
     * A buffer from the port's native pool or the common one, owned by the real disk (the wrapped
     * one of a complex disk), whose FreeAllCopyBuffers gives it back.
     */
    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException
    {
        ATADisk owner = __Disk instanceof IComplexDisk ? ((IComplexDisk) __Disk).GetUnderlyingDisk() : __Disk;
        int port = __Disk.NativePortNumber();
        return port >= 0 ? CopyBufferManager.Instance().AllocateNativeBuffer(allocationCount, owner, port)
                : CopyBufferManager.Instance().AllocateCommonBuffer(allocationCount, owner);
    }

    /**
     * Zero-fills the buffer and returns a result with no sectors transferred that carries the raw
     * read result and the status and error registers.
     */
    protected DiskResultWithData SetZeroDataResult(CopyBuffer buf, DiskResult result, int readCommandResult, ATAStatus status)
    {
        buf.Fill(0, Math.min(buf.Buffer().capacity(), __LBCount * 512), (byte) 0);
        DiskResultWithData res = new DiskResultWithData(result, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        return res;
    }

    /**
     * Waits for the disk, reads through DoReadSectors and decodes its result: bit 16 a timeout,
     * the ERR bit of the low (status) byte an error. An abort overrides the outcome.
     */
    public void run()
    {
        try
        {
            __Result = GetCopyBuffer(__AllocationCount);
        }
        catch (CopyBufferAllocationException e)
        {
            AtolaLogger.WriteCritical(e);
            return;
        }
        int size = __LBCount * 512;
        DiskResultWithData res;
        if (size > __Result.Buffer().capacity())
            res = SetZeroDataResult(__Result, DiskResult.Error, -1, ATAStatus.ErrorStatus());
        else if (__Disk.WaitBeforeReadWrite() != ATAResult.ataOk)
            res = SetZeroDataResult(__Result, DiskResult.Timeout, 2, __Disk.ReadStatus());
        else
        {
            ByteBuffer target = __Result.Buffer().duplicate();
            target.clear().limit(size);
            int code = __Disk.DoReadSectors(target.slice(), -1, __Disk.LBA48Supported(), __Mode == IOMode.DMA, __LBA, __LBCount, __Timeout);
            ATAStatus status = ATAStatus.Create((byte) code, (byte) (code >> 8));
            if ((code & 0x10000) != 0)
                res = SetZeroDataResult(__Result, DiskResult.Timeout, code, status);
            else if (code < 0 || status.Error)
                res = SetZeroDataResult(__Result, DiskResult.Error, code, status);
            else
                res = DiskResultWithData.Create(DiskResult.Ok, __LBCount);
        }
        if (__Disk.IsAborted())
        {
            __Disk.CancelAbortCurrentOperation();
            res = DiskResultWithData.Create(DiskResult.Aborted, 0);
        }
        res.SetLongResult(__LBA);
        __Disk.SetLastReadResult(res.DiskResult());
        __Result.SetResultAndSize(res, res.DiskResult() == DiskResult.Ok ? size : 0);
    }
}
