package MeltaNix.Scripts;

import DalmeTix.ATADevice;

import Common.Block;

import java.util.ArrayList;

/**
 * Sectors processed and error blocks of one long command over an LBA range. Entropy counts on a
 * pool thread while the script thread adds errors, so the methods are synchronized.
 */
public class DiskProcessStats
{
    private final long __StartLBA;
    private final long __SectorsScheduled;
    private final ArrayList<Block> __Errors = new ArrayList<Block>();
    private long __SectorsProcessed;
    private boolean __ProcessCompleted;
    private long __StartTime;

    /**
     * The counts need only the range, not the operation's name or the device.
     */
    public DiskProcessStats(String operationName, long startLba, long endLba, ATADevice device)
    {
        __StartLBA = startLba;
        __SectorsScheduled = endLba - startLba + 1;
    }

    public synchronized void InitializeStartTime()
    {
        __StartTime = System.currentTimeMillis();
    }

    public long StartLBA()
    {
        return __StartLBA;
    }

    public long SectorsScheduled()
    {
        return __SectorsScheduled;
    }

    public synchronized long SectorsProcessed()
    {
        return __SectorsProcessed;
    }

    public synchronized void SetProcessedSectors(long sectors)
    {
        __SectorsProcessed = sectors;
    }

    public synchronized void IncreaseProcessedSectors(long sectors)
    {
        __SectorsProcessed += sectors;
    }

    public void IncreaseProcessedSectors(Block block)
    {
        IncreaseProcessedSectors(block.Count());
    }

    /**
     * The sectors are counted from StartLBA on, so the last processed one is StartLBA + processed -
     * 1, and -1 while nothing was processed.
     */
    public synchronized long LastProcessedSector()
    {
        return __SectorsProcessed == 0 ? -1 : __StartLBA + __SectorsProcessed - 1;
    }

    /**
     * Processed of scheduled in whole percent, 0..100.
     */
    public synchronized int CalculatePercentsDone()
    {
        return (int) Math.max(0, Math.min(100, __SectorsProcessed * 100 / __SectorsScheduled));
    }

    public synchronized void AddError(Block block)
    {
        __Errors.add(block);
    }

    /**
     * The number of error blocks, not of sectors.
     */
    public synchronized long ErrorCount()
    {
        return __Errors.size();
    }

    public synchronized Block[] Errors()
    {
        return __Errors.toArray(new Block[0]);
    }

    public synchronized void SetProcessCompleted(boolean completed)
    {
        __ProcessCompleted = completed;
    }

    public synchronized boolean ProcessCompleted()
    {
        return __ProcessCompleted;
    }
}
