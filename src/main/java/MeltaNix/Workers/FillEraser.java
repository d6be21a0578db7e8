/*
 * Writes every sector from a start LBA to an end LBA, inclusive, on one ATA disk from a daemon
 * thread, in blocks of up to 4096 sectors from one copy buffer. The buffer is filled by fill type:
 * a pattern once, random data or LBA text anew for each block, or, for the erase types, the first
 * block's LBA text once and then reused. Each write's result and duration go into a map keyed by
 * the block's first LBA, which consumers drain with TakeOutResult or TakeOutAllResults. The writer
 * waits while 1000 results are queued and stops itself when nothing is taken out for 40 seconds.
 */
package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;
import Common.Native;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class FillEraser
    extends Thread
    implements IDiskWorker
{

    /**
     * Sectors per write; at 512 bytes per sector, 4096 × 512 = 2097152, so a full block uses
     * exactly FILL_OR_ERASE_BUFFER_SIZE bytes.
     */
    private static final int BLOCK_SIZE = 4096;
    private static final int WRITE_TIMEOUT = 10000;
    private static final int FILL_OR_ERASE_BUFFER_SIZE = 2097152;
    private static final double NANOSECS_IN_MS_DOUBLE = 1000000F;
    /**
     * Milliseconds without any take-out call before the writer stops itself, checked both in the
     * write loop and while waiting in PutResultToCache.
     */
    private static final int ERASE_TAKEOUT_TIMEOUT = 40000;
    private static final int ERASE_TAKEOUT_MAX_RESULT_COUNT = 1000;

    private final long __StartLba;
    private final long __EndLba;
    private final FillType __Type;
    private final String __Pattern;
    private final ATADisk __Disk;
    private volatile boolean __Stopped;
    /**
     * Keyed by each block's first LBA; consumers remove entries under a lock on this map.
     */
    private final HashMap<Long, DiskResultWithData> __LbaToResultMap;
    /**
     * nanoTime of the last take-out call, or of the run start; volatile because consumer threads
     * write it and the writer reads it.
     */
    private volatile long __LastTakeOutTime;

    public FillEraser(ATADisk disk,
        long startLba,
        long endLba,
        FillType type,
        String pattern)
        throws CopyBufferAllocationException
    {
        super("FillEraser");
        // Equal LBAs are allowed and give a one-sector run.
        if (endLba < startLba) {
            throw new IllegalArgumentException("FillEraser: endLBA < startLBA");
        }
        if (type == null) {
            throw new IllegalArgumentException("type");
        }
        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }
        __Disk = disk;
        __StartLba = startLba;
        __EndLba = endLba;
        __Type = type;
        __Pattern = pattern;
        __Stopped = false;
        __LbaToResultMap = new HashMap<Long, DiskResultWithData>();
        this.setDaemon(true);
        this.setPriority(9);
    }

    /**
     * Polls until fewer than 1000 results are queued; if the worker is stopped while waiting, the
     * result is dropped instead of stored.
     */
    private void PutResultToCache(long currentLba, DiskResultWithData res)
    {
        // prevent memory overflow
        while (__LbaToResultMap.size() >= ERASE_TAKEOUT_MAX_RESULT_COUNT) {
            // wait until the map has room
            if (__Stopped) {
                return;
            }
            // Nobody takes out results: self-stop as the write loop does, so the thread ends
            if (GetOperationTime(__LastTakeOutTime, System.nanoTime()) >= ERASE_TAKEOUT_TIMEOUT) {
                Stop();
                return;
            }
            Helper.ThreadSleep(1);
        }

        // The size check above runs outside the lock; only the put itself is guarded against
        // concurrent removals.
        synchronized (__LbaToResultMap) {
            __LbaToResultMap.put(currentLba, res);
        }
    }

    /**
     * The range is inclusive, hence the +1; e.g. end 10000 and current 8193 give 1808 sectors,
     * while any gap of 4096 or more gives 4096.
     */
    private int CalculateBlockSize(long currentLba)
    {
        long lbaDifference = __EndLba - currentLba + 1;
        return (int) (lbaDifference < BLOCK_SIZE ? lbaDifference : BLOCK_SIZE);
    }

    /**
     * Writes the decimal text of each sector's LBA at the start of that sector's 512 bytes; the
     * array is reused, and as the LBA grows its text never gets shorter, so older digits are
     * always overwritten.
     */
    private void FillByteBufferWithLBANumber(CopyBuffer copyBuffer,
        long lba,
        int lbCount)
    {
        ByteBuffer byteBuffer = copyBuffer.Buffer();
        final byte[] byteData = new byte[512];
        byte[] lbaBytes;
        for (int i = 0; i < lbCount; i++) {
            lbaBytes = Long.toString(lba + i).getBytes();
            System.arraycopy(lbaBytes, 0, byteData, 0, lbaBytes.length);
            byteBuffer.position(i * 512);
            byteBuffer.put(byteData);
        }
    }

    /**
     * Writes byteData.length bytes of LBA text at the start of each sector, with the array sized
     * by Helper.CalculateNumberCount of the largest value, lba + lbCount.
     */
    private void FillByteBufferWithLBANumberOnly(CopyBuffer copyBuffer,
        long lba,
        int lbCount)
    {
        ByteBuffer byteBuffer = copyBuffer.Buffer();
        int maxBytesCount = Helper.CalculateNumberCount(lba + lbCount);
        byte[] byteData = new byte[maxBytesCount];
        for (int i = 0; i < lbCount; i++) {
            // Converts in full only for the first sector and when the LBA ends in 0; otherwise it
            // adds one to the byte at index bytesCount - 1, e.g. 124 follows 123 this way, while
            // 130 is converted again.
            byte lastByte = (byte) (lba % 10);
            if (i != 0 && lastByte != 0) {
                int bytesCount = Helper.CalculateNumberCount(lba);
                byteData[bytesCount - 1]++;
            }
            else {
                Helper.ConvertLongToStringBytes(lba, byteData);
            }

            byteBuffer.position(i * 512);
            byteBuffer.put(byteData, 0, byteData.length);
            lba++;
        }
    }

    /**
     * Nanoseconds to whole milliseconds, rounded: 2500000 ns gives 2.5, which rounds to 3.
     */
    private int GetOperationTime(long startTime,
        long endTime)
    {
        return (int) Math.round((endTime - startTime) / NANOSECS_IN_MS_DOUBLE);
    }

    private void Execute() throws CopyBufferAllocationException, ATADeviceException
    {
        long currentLba = __StartLba;
        int blockSize = CalculateBlockSize(currentLba);
        Block block = new Block(currentLba, blockSize);

        __LbaToResultMap.clear();
        __LastTakeOutTime = System.nanoTime();

        // Freed in the finally block on every exit path.
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate(__Disk);
        try {
            // Pattern content is set once here; Random and LBANumber are refilled in the loop for
            // every block.
            switch (__Type) {
            case Pattern:
                Helper.FillCopyBufferWithPattern(buffer, block,
                    512, FillType.Pattern, __Pattern);
                break;
            case Random:
                Native.FillRandomly(buffer.Buffer(),
                    FILL_OR_ERASE_BUFFER_SIZE);
                break;
            // The erase types keep the first block's LBA text for every write.
            case LBANumber:
            case SecurityErase:
            case NIST:
            case DoD:
            case Gost:
                FillByteBufferWithLBANumber(buffer, block.LBA(),
                    (int) block.Count());
                break;
            default:
                throw new UnsupportedOperationException(__Type.toString());
            }

            while (currentLba <= __EndLba) {
                if (__Stopped) {
                    return;
                }
                // Stops the run when GPIO reports a write-protected source and the disk's channel
                // is not the target; continue returns to the stop check at the top.
                if (GPIOMediator.Instance().IsWriteProtectedSource()
                        && !__Disk.Channel().IsTarget()) {
                    Stop();
                    continue;
                }

                if (__Type == FillType.LBANumber) {
                    FillByteBufferWithLBANumberOnly(buffer, currentLba,
                        blockSize);
                }
                else if (__Type == FillType.Random) {
                    Native.FillRandomly(buffer.Buffer(),
                        FILL_OR_ERASE_BUFFER_SIZE);
                }

                if (__Stopped) {
                    return;
                }

                __Disk.Channel().EmulateBusy();

                long startTime = System.nanoTime();
                // The write is timed so that each result carries its duration in milliseconds.
                DiskResultWithData res = __Disk.WriteSectors(buffer,
                    currentLba, blockSize, WRITE_TIMEOUT);
                int operationTime = GetOperationTime(startTime,
                    System.nanoTime());
                res.SetOperationTime(operationTime);
                PutResultToCache(currentLba, res);

                if (__Stopped) {
                    return;
                }

                // blockSize becomes 0 after the last block, but the loop condition ends the run
                // first.
                currentLba += blockSize;
                blockSize = CalculateBlockSize(currentLba);

                // An idle consumer stops the run even while the map still has room.
                int time = GetOperationTime(__LastTakeOutTime, System
                    .nanoTime());
                if (time >= ERASE_TAKEOUT_TIMEOUT) {
                    Stop();
                    return;
                }
            }
        }
        finally {
            // Also clears the disk's writing mode, then adds the end marker.
            CopyBufferManager.Instance().Free(buffer);
            __Disk.SetWritingMode(false);
            // Marker result keyed one past the last LBA, added even on stop or error, so a
            // consumer polling by LBA sees the end of the run. It can block in PutResultToCache
            // until space frees, unless the worker is stopped or results stay untaken for
            // ERASE_TAKEOUT_TIMEOUT ms.
            PutResultToCache(__EndLba + 1, DiskResultWithData.Create(
                DiskResult.Ok, 0));
        }
    }

    @Override
    public void run()
    {
        // Any Throwable, including an invalid fill type, is logged rather than thrown, and
        // IsStopped still turns true afterwards.
        try {
            Execute();
        }
        catch (Throwable e) {
            AtolaLogger.WriteError(e);
        }
        finally {
            __Disk.CancelAbortCurrentOperation();
            Stop();
        }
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

    /**
     * Returns null when no result is stored under that exact block-start LBA, i.e. startLba plus a
     * multiple of 4096; each call also resets the idle timer.
     */
    public DiskResultWithData TakeOutResult(long lba)
    {
        __LastTakeOutTime = System.nanoTime();
        // Under the map lock that TakeOutAllResults and PutResultToCache use.
        synchronized (__LbaToResultMap) {
            DiskResultWithData result = __LbaToResultMap.get(lba);
            if (result != null) {
                __LbaToResultMap.remove(lba);
            }
            return result;
        }
    }

    public DiskResultWithData[] TakeOutAllResults()
    {
        __LastTakeOutTime = System.nanoTime();
        int currentResultCount = 0;
        ArrayList<DiskResultWithData> result;
        synchronized (__LbaToResultMap) {
            Long lba;
            DiskResultWithData ataRes;
            // Keys are copied first so entries can be removed while looping; HashMap order is
            // unspecified, so results are unsorted.
            Object arr[] = __LbaToResultMap.keySet().toArray();
            result = new ArrayList<DiskResultWithData>(arr.length);
            for (Object lbAddress : arr) {
                lba = (Long) lbAddress;
                ataRes = __LbaToResultMap.get(lba);
                // Tags each result with its block's LBA, since the returned array drops the map
                // keys.
                ataRes.SetLongResult(lba);
                result.add(ataRes);
                currentResultCount++;
                __LbaToResultMap.remove(lba);
                if (currentResultCount >= ERASE_TAKEOUT_MAX_RESULT_COUNT) {
                    break;
                }
            }

        }

        return Helper.ConvertToArray(result, DiskResultWithData.class);
    }

}
