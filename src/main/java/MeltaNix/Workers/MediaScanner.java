package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;

import java.util.ArrayList;

/**
 * Reads LBAs startLba..endLba inclusive in blocks of BLOCK_SIZE sectors and keeps one result per
 * block (its first LBA, sector count and outcome) until TakeOutAllResults collects it. Linear
 * reads forward, Backward from the end down; Fast reads forward but jumps JUMP_BLOCKS blocks
 * ahead after an unreadable block, so a damaged area is not read through.
 */
public class MediaScanner extends Thread implements IDiskWorker
{
    private static final int BLOCK_SIZE = 256;
    private static final int JUMP_BLOCKS = 64;

    private final ATADisk __Disk;
    private final long __StartLba;
    private final long __EndLba;
    private final MediaScanType __Type;
    private final int __Timeout;
    private final ArrayList<ATAResultWithData> __Results;
    private volatile boolean __Stopped;
    private volatile boolean __Completed;

    /**
     * timeout is the time in ms each read may take.
     */
    public MediaScanner(ATADisk disk, long startLba, long endLba, MediaScanType type, int timeout)
    {
        if (disk == null || type == null || endLba < startLba)
        {
            throw new IllegalArgumentException("MediaScanner: disk, type or range");
        }
        setName("MediaScanner");
        __Disk = disk;
        __StartLba = startLba;
        __EndLba = endLba;
        __Type = type;
        __Timeout = timeout;
        __Results = new ArrayList<ATAResultWithData>();
    }

    @Override
    public void run()
    {
        try
        {
            boolean backward = __Type == MediaScanType.Backward;
            for (long next = backward ? __EndLba : __StartLba; !__Stopped && next >= __StartLba && next <= __EndLba; )
            {
                // Backward blocks end at next, the others start there.
                long lba = backward ? Math.max(__StartLba, next - BLOCK_SIZE + 1) : next;
                int count = (int) (backward ? next - lba + 1 : Math.min(BLOCK_SIZE, __EndLba - lba + 1));
                boolean ok = ReadBlock(lba, count);
                next = backward ? lba - 1 : lba + count + (ok || __Type != MediaScanType.Fast ? 0 : (long) JUMP_BLOCKS * BLOCK_SIZE);
            }
            // Every result is queued before IsCompleted turns true.
            __Completed = !__Stopped;
        }
        catch (Throwable e)
        {
            AtolaLogger.WriteError(e);
            Stop();
        }
    }

    /**
     * Reads one block and queues its result. After a timeout the disk is reset; if it is still
     * not ready, it hangs and the scan stops.
     */
    private boolean ReadBlock(long lba, int count) throws ATADeviceException
    {
        CopyBuffer buffer = __Disk.ReadSectors(1, lba, count, IOMode.DMA, __Timeout, false);
        DiskResult result = buffer.DiskResult();
        CopyBufferManager.Instance().Free(buffer);
        if (__Stopped)
        {
            return false;
        }
        ATAResult ataResult = result == DiskResult.Ok ? ATAResult.ataOk : result == DiskResult.Timeout ? ATAResult.ataBSYTimeout : ATAResult.ataError;
        synchronized (__Results)
        {
            __Results.add(new ATAResultWithData(ataResult, lba, count, null));
        }
        if (result == DiskResult.Timeout)
        {
            __Disk.Reset();
            if (__Disk.WaitRDY(__Timeout) != ATAResult.ataOk)
            {
                Stop();
            }
        }
        return result == DiskResult.Ok;
    }

    /**
     * Empties the result list, so each result is returned exactly once; the results are in the
     * order the blocks were read.
     */
    public ATAResultWithData[] TakeOutAllResults()
    {
        // The facade polls without a pause, so an empty list makes it wait a little.
        if (__Results.isEmpty())
        {
            Helper.ThreadSleep(1);
        }
        synchronized (__Results)
        {
            ATAResultWithData[] results = __Results.toArray(new ATAResultWithData[0]);
            __Results.clear();
            return results;
        }
    }

    /**
     * The whole range was scanned; false after a stop.
     */
    public boolean IsCompleted()
    {
        return __Completed;
    }

    @Override
    public void Stop()
    {
        __Stopped = true;
    }

    @Override
    public boolean IsStopped()
    {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device()
    {
        return __Disk;
    }
}
