package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;

import Hashing.Calculators.ChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.HashType;

import MeltaNix.Loggable;
import MeltaNix.TimeoutRecoverySystem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;

/**
 * Hashes LBAs startLba..endLba inclusive with one calculator per hash type, all fed the same
 * buffers. A block that fails to read is read again in parts of SMALL_BLOCK_SIZE sectors, then
 * sector by sector; a sector that still fails is hashed as the unreadable pattern. One result
 * (an IntermediateResult with the sector count and outcome) per block hashed, in LBA order, waits
 * for TakeOutCalculatedSectorsNumber. A timeout runs the timeout recovery (reset, power cycles).
 */
public class CalculateHashWorker extends Thread implements IDiskWorker, Loggable
{
    private static final int BLOCK_SIZE = 4096;
    private static final int SMALL_BLOCK_SIZE = 256;
    private static final int READ_TIMEOUT = 20000;

    private final ATADisk __Disk;
    private final long __StartLba;
    private final long __EndLba;
    private final ArrayList<ChecksumCalculator> __Calculators;
    private final String __UnreadablePattern;
    private final short __MaxPowerCycles;
    private final int __MaxErrorCount;
    private final int __MaxResultCount;
    private final boolean __AutoExitOnError;
    private final ArrayList<IntermediateResult> __Results;
    private final ChecksumCollection __Checksums;
    private final CountDownLatch __Ended;
    private int __ErrorCount;
    private volatile boolean __Stopped;
    private volatile boolean __Completed;

    /**
     * hashIndexes holds a native hash object index per type, in the order of types. Up to
     * maxResultCount results wait to be taken out before hashing pauses; maxErrorCount unreadable
     * blocks, or the first one with autoExitOnError, stop the worker.
     */
    public CalculateHashWorker(ATADisk disk, long startLba, long endLba, EnumSet<HashType> types, int[] hashIndexes,
            String unreadablePattern, short maxPowerCycles, int maxErrorCount, int maxResultCount, boolean autoExitOnError)
    {
        if (disk == null || endLba < startLba || types.size() != hashIndexes.length)
        {
            throw new IllegalArgumentException("CalculateHashWorker: disk, range or hash indexes");
        }
        setName("CalculateHashWorker");
        __Disk = disk;
        __StartLba = startLba;
        __EndLba = endLba;
        __Calculators = new ArrayList<ChecksumCalculator>();
        int i = 0;
        for (HashType type : types)
        {
            // Each calculator frees its share of a buffer once it has hashed it.
            __Calculators.add(new ChecksumCalculator(hashIndexes[i++], type, true));
        }
        __UnreadablePattern = unreadablePattern;
        __MaxPowerCycles = maxPowerCycles;
        __MaxErrorCount = maxErrorCount;
        __MaxResultCount = maxResultCount;
        __AutoExitOnError = autoExitOnError;
        __Results = new ArrayList<IntermediateResult>();
        __Checksums = new ChecksumCollection();
        __Ended = new CountDownLatch(1);
    }

    @Override
    public void run()
    {
        try
        {
            for (ChecksumCalculator calculator : __Calculators)
            {
                calculator.start();
            }
            __Completed = Hash(__StartLba, __EndLba - __StartLba + 1, BLOCK_SIZE) && !__Stopped;
            for (ChecksumCalculator calculator : __Calculators)
            {
                __Checksums.Add(calculator.GetHashtype(), calculator.GetChecksum());
            }
        }
        catch (Throwable e)
        {
            AtolaLogger.WriteError(e);
        }
        finally
        {
            for (ChecksumCalculator calculator : __Calculators)
            {
                calculator.Stop();
            }
            __Ended.countDown();
        }
    }

    /**
     * Hashes count sectors from lba in blocks of blockSize; false when the worker must stop.
     */
    private boolean Hash(long lba, long count, int blockSize) throws ATADeviceException
    {
        for (long end = lba + count; lba < end; lba += blockSize)
        {
            if (__Stopped)
            {
                return false;
            }
            int sectors = (int) Math.min(blockSize, end - lba);
            CopyBuffer buffer = __Disk.ReadSectors(__Calculators.size(), lba, sectors, IOMode.DMA, READ_TIMEOUT, false);
            DiskResultWithData result = buffer.Result();
            boolean failed = result.DiskResult() != DiskResult.Ok;
            if (failed && result.DiskResult() == DiskResult.Timeout && !Recover(new Block(lba, sectors)))
            {
                Release(buffer);
                return false;
            }
            if (failed && sectors > 1)
            {
                Release(buffer);
                if (!Hash(lba, sectors, sectors > SMALL_BLOCK_SIZE ? SMALL_BLOCK_SIZE : 1))
                {
                    return false;
                }
                continue;
            }
            if (failed)
            {
                Helper.FillCopyBufferWithPattern(buffer, new Block(lba, 1), 512, FillType.Pattern, __UnreadablePattern);
            }
            for (ChecksumCalculator calculator : __Calculators)
            {
                calculator.Update(buffer, sectors * 512, lba);
            }
            if (!AddResult(new IntermediateResult(null, result.DiskResult(), sectors, ATAStatus.Create(result.StatusRegister(), result.ErrorRegister()))))
            {
                return false;
            }
        }
        return true;
    }

    /** Frees every share of a buffer that no calculator gets. */
    private static void Release(CopyBuffer buffer)
    {
        while (!buffer.IsFree())
        {
            CopyBufferManager.Instance().Free(buffer);
        }
    }

    /**
     * Queues a result, waiting while the queue is full; false when the worker must stop.
     */
    private boolean AddResult(IntermediateResult result)
    {
        while (__Results.size() >= __MaxResultCount)
        {
            if (__Stopped)
            {
                return false;
            }
            Helper.ThreadSleep(1);
        }
        synchronized (__Results)
        {
            __Results.add(result);
        }
        if (result.DiskResultAsInt() != DiskResult.Ok.ordinal() && (__AutoExitOnError || ++__ErrorCount >= __MaxErrorCount))
        {
            return false;
        }
        return true;
    }

    /**
     * Timeout recovery for a block the disk did not answer for, as CompareWorker runs it; false
     * when the disk could not be brought back.
     */
    private boolean Recover(Block block)
    {
        if (!__Disk.GetPowerOnChannel())
        {
            return false;
        }
        TimeoutRecoverySystem system = new TimeoutRecoverySystem(__Disk, 0, __MaxPowerCycles, 10000, 20000, this, GPIOMediator.Instance());
        system.SetStopChecker(() -> __Stopped);
        return system.CheckTimeout(block);
    }

    /** Timeout recovery lines go to the unit's log. */
    @Override
    public void AddLogLine(IntermediateResult result)
    {
        AtolaLogger.Write(getName() + ": " + result.Type() + " at LBA " + result.Lba());
    }

    @Override
    public void AddLogLine(IntermediateType type, int sectorCount)
    {
        AtolaLogger.Write(getName() + ": " + type);
    }

    /**
     * Empties the result list, so each result is returned exactly once.
     */
    public Object[] TakeOutCalculatedSectorsNumber()
    {
        // The facade polls without a pause, so an empty list makes it wait a little.
        if (__Results.isEmpty())
        {
            Helper.ThreadSleep(1);
        }
        synchronized (__Results)
        {
            Object[] results = __Results.toArray();
            __Results.clear();
            return results;
        }
    }

    private boolean AllResultsTaken()
    {
        synchronized (__Results)
        {
            return __Results.isEmpty();
        }
    }

    /**
     * The whole range was hashed and every result taken out. The facade takes out no results
     * after this turns true.
     */
    public boolean IsFinished()
    {
        return __Ended.getCount() == 0 && __Completed && AllResultsTaken();
    }

    /**
     * Stop was called, or the worker stopped on its own (errors, a disk that could not be
     * recovered) and every result was taken out.
     */
    @Override
    public boolean IsStopped()
    {
        return __Stopped || __Ended.getCount() == 0 && !__Completed && AllResultsTaken();
    }

    @Override
    public void Stop()
    {
        __Stopped = true;
    }

    @Override
    public ReadWriteable Device()
    {
        return __Disk;
    }

    /**
     * The checksum of each type, in the order of the types given; waits until the worker has
     * ended, so they are final.
     */
    public ChecksumCollection ChecksumCollection()
    {
        try
        {
            __Ended.await();
        }
        catch (InterruptedException e)
        {
            AtolaLogger.WriteError(e);
        }
        return __Checksums;
    }
}
