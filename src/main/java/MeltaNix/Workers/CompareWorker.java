/*
 * Compares a range of sectors on a source disk with one or more target disks, or with a fill
 * pattern, and gathers the differences for a caller to poll. The worker thread reads each block
 * from all disks at once and publishes the source buffer in a shared map. Each target's buffer
 * goes to that target's ComparingThread, which pairs it with the source buffer for the same block.
 * Read errors and mismatches are narrowed first to 256-sector parts and then to single sectors.
 * Findings and per-disk sector counts build up under one monitor until TakeOutAllResults drains
 * them.
 */
package MeltaNix.Workers;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockComparisonResult;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteBitmap;
import Common.CopyBufferComparer;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;
import Common.Pair;

import MeltaNix.Loggable;
import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;
import MeltaNix.UnitCore;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/*
* Thread for comparing disks with each other or with a pattern
*/
public class CompareWorker extends Thread implements IDiskWorker, Loggable
{
    //<editor-fold defaultstate="expanded" desc="Nested Classes">

 /* 
 * Compares the buffers of one target disk with the source buffers (or the source buffers with the pattern) and collects the differences
 */
    protected class ComparingThread extends Thread
    {
		/// Compares buffers on equality
        
        private final CopyBufferComparer __BlockComparer = new CopyBufferComparer();
        /**
         * Target buffers handed over by PerformNextReading, keyed by block; a block may hold
         * several queued buffers and the oldest is taken first.
         */
        private final ListMultimap<Block, CopyBuffer> __Buffers;

        /**
         * Only set in pattern mode, holding one 512-byte reference buffer.
         */
        private CopyBuffer __PatternBuffer;
        private final long __TargetIndex;

        /**
         * Index 0 in pattern mode, otherwise the target's position in __Disks (1 for the first
         * target).
         */
        public ComparingThread(int targetIndex)
        {
            // Assigns the enclosing worker's intermediate-result list, which PutResultToCache
            // appends to, so that list exists once a comparing thread has been built.
            __Results = new ArrayList<Long>();

            __TargetIndex = targetIndex;
            __Buffers = Multimaps.synchronizedListMultimap(ArrayListMultimap.<Block, CopyBuffer>create());
            
            setName("ComparingThread");

            if (__IsPatternComparing)
            {
                __PatternBuffer = new CopyBuffer(512);

                // In LBA-pattern mode the buffer is left unfilled and the comparer is told to use
                // the LBA mode instead.
                if (!__IsLBAPatternComparing)
                {
                    Helper.FillCopyBufferWithPattern(__PatternBuffer, new Block(0L, 1L), 512, FillType.Pattern, __Pattern);
                }
            }
        }

       /*
       * Compares blocks of sectors 
       * @param StartSector starting sector of block comparing
       * @param lbCount amount of sectors in comparing block 
       * @return list of detected differences
       */
        
        private ArrayList<Long> CompareBlockOfSectors(long startSector, long lbCount)
        {
            // Findings come in groups of four longs: disk index, first LBA, last LBA, then 0 for a
            // data mismatch or 1 for a failed read.
            ArrayList<Long> result = new ArrayList<Long>();
            CopyBuffer sourceCopyBuffer = null;
            CopyBuffer targetCopyBuffer = null;
            Block comparedBlock = new Block(startSector, lbCount);

            try
            {
                // Polls every 1 ms until the reader publishes the source buffer for this exact
                // start and count, or the worker stops.
                while ((sourceCopyBuffer = TakeSourceBuffer(comparedBlock)) == null && !__Stopped)
                         Helper.ThreadSleep(1);

                // PerformNextReading hands over target buffers before it publishes the source
                // buffer, so a target read in the same pass is already queued here once the source
                // buffer is found.
                List<CopyBuffer> buffers = __Buffers.get(comparedBlock);

                if (!buffers.isEmpty())
                {
                    targetCopyBuffer = buffers.get(0);
                    __Buffers.remove(comparedBlock, targetCopyBuffer);
                }

                while (targetCopyBuffer==null && !__Stopped)
                    Helper.ThreadSleep(1);

                // A failed source read is reported against disk 0 and takes precedence, whatever
                // the target returned.
                if (sourceCopyBuffer != null && sourceCopyBuffer.Result() != null && sourceCopyBuffer.Result().DiskResult().equals(DiskResult.Ok))
                {
                    if (targetCopyBuffer != null && targetCopyBuffer.Result() != null && targetCopyBuffer.Result().DiskResult().equals(DiskResult.Ok))
                    {
                        BlockComparisonResult comparisonResult = __BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer, comparedBlock);

                        // For example, a mismatch covering 3 sectors from LBA 100 on target 2
                        // gives 2, 100, 102, 0.
                        for (Block block : comparisonResult.UnmatchedBlocks())
                        {
                            result.add(__TargetIndex);
                            result.add(block.LBA());
                            result.add((block.LBA() + block.Count() - 1));
                            result.add(0L);
                        }          
                    }
                    else
                    {
                        // The target read failed, so the whole block is reported against this
                        // target with flag 1, which makes run or DetailedComparing split it.
                        result.add(__TargetIndex);
                        result.add(startSector);
                        result.add((startSector + lbCount - 1));
                        result.add(1L);                
                    }
                }
                else
                {
                    // A failed source read is recorded against disk 0 over the whole block.
                    result.add(0L);
                    result.add(startSector);
                    result.add((startSector + lbCount - 1));
                    result.add(1L);
                }
            }
            finally
            {
                // Runs even when stopped so the shared source buffer and this thread's target
                // buffer go back to the buffer manager.
                FreeSourceBuffer(comparedBlock, sourceCopyBuffer);

                if (targetCopyBuffer != null)
                    CopyBufferManager.Instance().Free(targetCopyBuffer);
            }              
            return result;
        }

       /*
       * Compares blocks of sectors to pattern
       * @param StartSector starting sector of block comparing
       * @param lbCount amount of sectors in comparing block 
       * @return list of detected differences
       */

        private ArrayList<Long> CompareBlockWithPattern(long startSector, long lbCount)
        {
            ArrayList<Long> result = new ArrayList<Long>();
            CopyBuffer diskBuffer = null;
            Block comparedBlock = new Block(startSector, lbCount);

            try
            {
                // In pattern mode the only disk is disk 0, so its buffer comes from the source
                // map.
                while ((diskBuffer = TakeSourceBuffer(comparedBlock)) == null && !__Stopped)
                    Helper.ThreadSleep(1);

                // The comparer checks the disk data against the pattern buffer, or against LBA
                // contents when __IsLBAPatternComparing is set.
                if (diskBuffer != null && diskBuffer.Result() != null && diskBuffer.Result().DiskResult().equals(DiskResult.Ok))
                {
                    BlockComparisonResult comparisonResult = __BlockComparer.CompareBlockWithPattern(diskBuffer, __PatternBuffer, __IsLBAPatternComparing, comparedBlock);

                    for (Block block : comparisonResult.UnmatchedBlocks())
                    {
                        result.add(0L);
                        result.add(block.LBA());
                        result.add(block.LBA() + block.Count() - 1);
                        result.add(0L); 
                    }
                }
                else
                {
                    result.add(0L);
                    result.add(startSector);
                    result.add(startSector + lbCount - 1);
                    result.add(1L); 
                }
            }
            finally
            {

                // If the worker stopped while waiting, one last lookup lets a buffer published in
                // the meantime still be freed.
                if (diskBuffer == null)
                {
                    diskBuffer = TakeSourceBuffer(comparedBlock);
                }

                FreeSourceBuffer(comparedBlock, diskBuffer);

            }         
            return result;
        }


       /*
       * detalized block comparing
       * @param StartSector starting sector of block comparing
       * @param lbCount amount of sectors in comparing block           
       */
        private void DetailedComparing(long startSector, long lbCount)
        {

            // Splits a block whose read failed into smaller blocks with the same boundaries that
            // DetailedReading uses, so buffers keyed by start and count line up.
            long currentStartSector = startSector;
            long sectorsLeft = lbCount;
            // A 4096-sector block is retried as 16 blocks of 256, and a failing 256-sector block
            // (not above 256) is retried sector by sector.
            lbCount = (sectorsLeft > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1;

            while (sectorsLeft > 0)
            {
                if (__Stopped)
                {
                    return;                
                }

                //TODO: add check error map before comparing

                ArrayList<Long> results;

                if (__IsPatternComparing)
                {
                    results = CompareBlockWithPattern(currentStartSector, lbCount);
                }
                else
                {
                    results = CompareBlockOfSectors(currentStartSector, lbCount);
                }

                // A single flag-1 group means the whole part failed to read, so it is split again;
                // at one sector it can no longer split and falls through.
                if (results.size() == 4 && results.get(3) == 1 && lbCount > 1)
                {

                    DetailedComparing(currentStartSector, lbCount);

                    if (__Stopped)
                    {
                        return;                    
                    } 
                }
                else if (!results.isEmpty() && results.get(0) == 0)
                {
                    // A group starting with disk 0 outside pattern mode is a single-sector source
                    // failure that PerformNextReading already reported and counted for every
                    // target, so it is skipped here to avoid counting it twice.
                    if (__IsPatternComparing && !AddResults(results, lbCount, (int)__TargetIndex))
                    {
                        return;
                    }
                }
                else if (!AddResults(results, lbCount, (int)__TargetIndex))
                {
                    return;
                }
                // An empty result list still goes through AddResults so the disk's compared-sector
                // count grows by lbCount.
                sectorsLeft -= lbCount;
                currentStartSector += lbCount;
                // Shrinks only the last part; with 300 sectors left after parts of 256, the final
                // part holds 44 sectors.
                lbCount = (sectorsLeft < lbCount) ? sectorsLeft : lbCount;
            }
        }

        @Override
        public void run()
        {
            // Walks the range in the same order and block sizes as StartReading, since each
            // comparison waits for the buffer of the exact block the reader produces.
            long currentStartSector = __StartSector;
            long sectorsLeft = __EndSector - __StartSector + 1;
            // For sectors 0 to 9999 (10000 sectors) the blocks are 4096, 4096 and then 1808.
            long lbCount = (sectorsLeft < STANDARD_BLOCK_SIZE) ? sectorsLeft : STANDARD_BLOCK_SIZE;

            while (sectorsLeft > 0)
            {
                if (__Stopped)
                {
                    return;                
                }

                ArrayList<Long> results;

                if (__IsPatternComparing)
                {
                    results = CompareBlockWithPattern(currentStartSector, lbCount);
                }
                else
                {
                    results = CompareBlockOfSectors(currentStartSector, lbCount);
                }

                // Returns before recording anything, as results gathered during a stop may come
                // from aborted reads.
                if (__Stopped)
                {
                    return;                
                }

                // Any whole-block read failure, including at the top level, switches to
                // DetailedComparing to locate the failed sectors.
                if (results.size() == 4 && results.get(3) == 1)
                {
                    DetailedComparing(currentStartSector, lbCount);

                    if (__Stopped)
                    {
                        return;                    
                    } 
                }
                else if (!results.isEmpty() && results.get(0) == 0)
                {
                    // Same filter as in DetailedComparing, which keeps single-sector source
                    // failures from being recorded twice.
                    if (__IsPatternComparing && !AddResults(results, lbCount, (int)__TargetIndex))
                    {
                        return;
                    }
                }
                else if (!AddResults(results, lbCount, (int)__TargetIndex))
                {
                    return;
                }
                sectorsLeft -= lbCount;
                currentStartSector += lbCount;
                lbCount = (sectorsLeft < lbCount) ? sectorsLeft : lbCount;
            }
        }

       /*
       * Add pair <block,CopyBuffer> to dictionary
       * 
       */
        private void PutBuffer(CopyBuffer buffer, Block sectors)
        {
            // Called from the worker thread; the synchronized multimap lets this thread take
            // buffers out while the worker puts more in.
            __Buffers.put(sectors, buffer);
        }
    }

    //</editor-fold>

	// Maximum sector count to compare
    private final long STANDARD_BLOCK_SIZE = 4096;

	/// Sectors count to compare if DetailedComparison starts
    private final long SMALL_BLOCK_SIZE = 256;

	//Maximum length of __ComparisonResults list to limit memory usage
	private final int MAX_RESULTS_COUNT = 10000;      

	/// Flag of performance of TimeoutRecovery system now
    private boolean __TimeoutRecoverySystemProcess = false;

	/// Down time for a disk before power off and after power on
    private final int RECOVERY_TIMEOUT = 10000;

    /**
     * IntermediateResult log lines, drained by TakeOutAllResults and guarded by
     * __ComparisonResultsMonitor.
     */
    private ArrayList __Results;
    /**
     * Index 0 is the source disk and indexes from 1 are targets, matching ComparingThread target
     * indexes.
     */
    private ATADisk [] __Disks;
    /**
     * Source buffers published by the reader and looked up by every comparing thread for the same
     * block.
     */
    private final ConcurrentHashMap<Block, CopyBuffer> __BlockToSourceBufferMap = new ConcurrentHashMap<>();

    /**
     * Makes the lookup in TakeSourceBuffer and the free-then-remove in FreeSourceBuffer happen one
     * at a time.
     */
    private final Object __SourceBufferMonitor = new Object();

    private long __StartSector;
    private long __EndSector;
    /**
     * Running count of compared sectors per disk, indexed like __Disks.
     */
    private long [] __ComparedSectorsCount;
    /**
     * Counts as of the last TakeOutAllResults, so each poll reports only the growth since then.
     */
    private long [] __LastComparedSectorsCount;

    private String __Pattern;
    private volatile boolean __IsPatternComparing;
    private volatile boolean __IsLBAPatternComparing;

	/// Maximum amount of disk power cycles during timeout recovery
    private final short __MaxPowerCycles;
    /**
     * Set by Stop and at the end of run, and polled by every wait loop in the worker and comparing
     * threads.
     */
    private volatile boolean __Stopped = false;

    private ComparingThread[] __ComparingThreads;
    /**
     * Flat list of four-long finding groups, bounded by CheckMaxResultsCount.
     */
    private ArrayList<Long> __ComparisonResults;
    private final Object __ComparisonResultsMonitor;

    public CompareWorker(ATADisk sourceDisk, List<ATADisk> targetDisks, long startSector, long endSector, 
            String pattern, boolean isLBAPatternComparing, short maxPowerCycles)
    {
        if (endSector < startSector)
            throw new IllegalArgumentException("CompareWorker: endSector < startSector");

        if (maxPowerCycles < 0)
            throw new IllegalArgumentException("CompareWorker: maxPowerCycles < 0");

        if (sourceDisk == null)
            throw new IllegalArgumentException("CompareWorker: sourceDisk == null");

        setName("CompareWorker");

        // Without targets only the source is read, and the constructor below allows this only when
        // a pattern is given.
        if (targetDisks==null)
        {
            __Disks = new ATADisk[1];
            __Disks[0] = sourceDisk;

            __ComparedSectorsCount = new long[1];
            __LastComparedSectorsCount = new long[1];
        }
        else
        {
            __ComparedSectorsCount = new long[targetDisks.size() + 1];
            __LastComparedSectorsCount = new long[targetDisks.size() + 1];
            __Disks = new ATADisk[targetDisks.size() + 1];
            __Disks[0] = sourceDisk;

            for (int i = 0; i < targetDisks.size(); i++)
            {
                __Disks[i + 1] = targetDisks.get(i);
            }
        }

        __MaxPowerCycles = maxPowerCycles;
        __StartSector = startSector;
        __EndSector = endSector;
        __Pattern = pattern;
        __IsLBAPatternComparing = isLBAPatternComparing;

        // Pattern mode is on when LBA comparing is requested or a non-empty pattern is given.
        __IsPatternComparing = __IsLBAPatternComparing || __Pattern!=null && !__Pattern.isEmpty();

        if (__IsPatternComparing && targetDisks != null)
            throw new IllegalArgumentException("CompareWorker: __IsPatternComparing && targetDisk != null");

        __ComparisonResults = new ArrayList<Long>();
        __ComparisonResultsMonitor = new Object();
    }

	/// Forces thread to wait while there are at least MAX_RESULTS_COUNT elements in the __ComparisonResults
    boolean CheckMaxResultsCount()
    {
        // Blocks producers while 10000 or more values are pending, polling every 10 ms until
        // TakeOutAllResults clears the list or the worker stops, in which case it returns false.
        while (__ComparisonResults.size() >= MAX_RESULTS_COUNT)
        {
            if (__Stopped)
            {
                return false;            
            }

            Helper.ThreadSleep(10);
        }

        return true;
    }

	/// Adds the elements from results to the __ComparisonResults
	/// @param results detected differences
	/// @param lbCount amount of sectors
	/// @param diskIndex index of the disk whose compared sectors count is increased
    private boolean AddResults(ArrayList<Long> results, long lbCount, int diskIndex)
    {      
        // Returns false only on stop, which tells callers to end their loops.
        if (!CheckMaxResultsCount())
            return false;

        synchronized(__ComparisonResultsMonitor)
        {
            if (results != null && !results.isEmpty())
            {

                __ComparisonResults.addAll(results);
            }
            // Counted even when no differences were found, so progress covers clean blocks too.
            __ComparedSectorsCount[diskIndex] += lbCount;
        }
        return true;
    }

    private CopyBuffer TakeSourceBuffer(Block block)
    {
        synchronized(__SourceBufferMonitor)
        {
            // Returns the buffer without removing it, because several targets share one source
            // buffer for a block.
            if (block != null && __BlockToSourceBufferMap.containsKey(block))
            {
                return __BlockToSourceBufferMap.get(block);
            }
            else 
            {
                return null;  
            }
        }
    }

	/// Releases a buffer and removes it from the source buffer map once it is free
	/// @param block block of comparison
	/// @param buffer buffer for cleaning
    private void FreeSourceBuffer(Block block, CopyBuffer buffer)
    {
        synchronized(__SourceBufferMonitor)
        {
            if (block != null && buffer != null)
            {
                // Each comparing thread frees the shared buffer once; the map entry is removed
                // only when the buffer then reports itself free, so other targets can still find
                // it.
                CopyBufferManager.Instance().Free(buffer);

                if (buffer.IsFree())
                {
                    __BlockToSourceBufferMap.remove(block);
                }
            }
        }
    }

    @Override
    public void AddLogLine(IntermediateResult logLine) 
    {
        PutResultToCache(logLine, 0);      
    }

    @Override
    public void AddLogLine(IntermediateType type, int sectorCount) 
    {
        // Builds a Timeout result with a fixed status for log lines that give only a type and
        // sector count.
        PutResultToCache(new IntermediateResult(type, DiskResult.Timeout, sectorCount, 
                ATAStatus.Create((byte)0x50, (byte)0x00)), 0L);      
    }

	/// Adds intermediate result to intermediate results storage
	/// @param intermediateResult intermediate result for adding
    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount) 
    {
        synchronized(__ComparisonResultsMonitor)
        {
            // Shares the comparison monitor so that TakeOutAllResults drains errors and findings
            // together.
            __Results.add(intermediateResult);
        }
    }

	/// Initializes process of comparisons and contains process chain of buffer filling and sending it to comparison
    private void StartReading()
    {
        long currentStartSector = __StartSector;
        long sectorsLeft = __EndSector - __StartSector + 1;
        // Uses the same block sizes as ComparingThread.run so buffer keys match.
        long lbCount = (sectorsLeft < STANDARD_BLOCK_SIZE) ? sectorsLeft : STANDARD_BLOCK_SIZE;
        // The first pass reads every disk.
        ByteBitmap disksReadMap = new ByteBitmap((byte)0xFF, __Disks.length);       

        while (sectorsLeft > 0)
        {            

            if (!CheckMaxResultsCount() || __Stopped)
            {
                return;
            }

            ByteBitmap readingSucceededMap;

            try
            {
                readingSucceededMap = PerformNextReading(currentStartSector, lbCount, disksReadMap, 20000);
            }
            catch (Exception ex)
            {
                AtolaLogger.WriteError(ex);
                return;
            }

            if (__Stopped)
            {
                return;
            }

            // A zero map means every disk that was read returned Ok.
            boolean readingSucceeded = readingSucceededMap.GetMap() == 0;

            if (!readingSucceeded)
            {
                // Outside pattern mode, re-reads must include the source, because every comparison
                // also needs a source buffer for the same smaller blocks.
                if (!__IsPatternComparing)
                {
                    ChangeMapOnError(readingSucceededMap);                  
                }

                // Re-reads the failed disks in parts so that each ComparingThread's
                // DetailedComparing can find its buffers.
                DetailedReading(currentStartSector, lbCount, readingSucceededMap);
            }

            sectorsLeft -= lbCount;
            currentStartSector += lbCount;
            lbCount = (sectorsLeft < lbCount) ? sectorsLeft : lbCount;
        }
    }

	/// If the source disk failed, marks all target disks for re-reading; otherwise marks the source disk
	/// @param map error map to change
    private void ChangeMapOnError(ByteBitmap map)
    {
        // If the source failed every target is re-read, since each target's comparison waits for
        // those smaller source blocks; otherwise the source is re-read along with the failed
        // targets, for example map {2} becomes {0, 2}.
        if (map.GetBit(0))
        {
            for (int i = 1; i < map.GetSize(); i++)
            {
                map.SetBit(i, true);
            }
        }
        else
        {
            map.SetBit(0, true);
        }
    }

    /*
    * Performs one reading in comparison process  
	* @param startSector the starting sector of a block to compare
	* @param lbCount amount of sectors to compare
	* @param disksReadmap map of disks which return data
    * @param timeOut expected time for every disk to send data
    * @return error map
    * 
    */

    private ByteBitmap PerformNextReading(long startSector,
        long lbCount, ByteBitmap disksReadmap, int timeOut) throws InterruptedException, ExecutionException 
    {
        // Bits set here mark the disks whose read did not return Ok.
        ByteBitmap newMap = new ByteBitmap(__Disks.length);
        ArrayList<Future<CopyBuffer>> tasks = new ArrayList<>(__Disks.length);
        // The disk number of each task, as only the disks being re-read have one.
        ArrayList<Integer> taskDisks = new ArrayList<>(__Disks.length);

        for (int i = 0; i < __Disks.length; i++)
        {
            if (disksReadmap.GetBit(i))
            {
                ATADisk disk = __Disks[i];              
                taskDisks.add(i);

                // The source read gets the number of targets being read, which matches how many
                // comparing threads will free the shared buffer; in pattern mode 1 is passed.
                if (i == 0 && !__IsPatternComparing)
                {
                    int targetsCount = 0;

                    for (int j = 1; j < disksReadmap.GetSize(); j++)
                        if (disksReadmap.GetBit(j))
                            targetsCount++;
                    tasks.add(Read(disk, targetsCount, startSector, lbCount, timeOut));
                }
                else
                {
                    tasks.add(Read(disk, 1, startSector, lbCount, timeOut));                   
                }
            }
        }

        Block sectors = new Block(startSector, lbCount);
        CopyBuffer sourceBuffer = null;

        for (int i = 0; i < tasks.size(); i++)
        {
            if (__Stopped)
            {
                return null;
            }

            Future<CopyBuffer> task = tasks.get(i);

            if (task == null)
            {
                AtolaLogger.WriteWarning("WaitTask: task is null");
                return null;
            }

            // Bit 0 is always set in read maps here, either from the all-ones first map or from
            // ChangeMapOnError, and in pattern mode disk 0 is the only disk, so the first task is
            // the source read.
            if (i == 0)               
            {   
                sourceBuffer = task.get();

                // A failed source read starts timeout recovery on disk 0 or stops the worker.
                if (sourceBuffer.DiskResult()==DiskResult.Timeout || sourceBuffer.DiskResult()==DiskResult.Error)
                {
                    // Without channel power no recovery is tried, and the loop ends before any
                    // target buffer is handed over.
                    if (!__Disks[0].GetPowerOnChannel()) 
                    {
                        Stop();
                        break;
                    }

                    TimeoutRecoverySystem trs = CreateTimeoutRecoverySystem();

                    // TakeOutAllResults reports this flag so pollers can see that recovery is in
                    // progress.
                    __TimeoutRecoverySystemProcess = true;

                    if (!trs.CheckTimeout(sectors))
                    {
                        if (!__Stopped)
                        {
                            // The log line tells whether the disk still has power or was switched
                            // off.
                            IntermediateType type = HasPower() ? IntermediateType.StopProcess:IntermediateType.DiskPoweredOff;                          
                            AddLogLine(new IntermediateResult(type));
                        }

                        Stop();
                    }

                    __TimeoutRecoverySystemProcess = false;
                }
            }
            else if (i > 0 && __ComparingThreads.length >= taskDisks.get(i))
            {
                // Target futures are handed to the comparing thread of the target they read,
                // shifted by one because disk 0 is the source.
                __ComparingThreads[taskDisks.get(i)-1].PutBuffer(task.get(), sectors);
            }
        }

        // Published only after target buffers are queued, which is what the comparing threads'
        // wait order relies on.
        if (disksReadmap.GetBit(0))
            __BlockToSourceBufferMap.put(sectors, sourceBuffer);


        for (int i = 0; i < __Disks.length; i++)
        {
            if (__Stopped)
            {
                return null;
            }

            if (disksReadmap.GetBit(i))
            {
                // The error state comes from each disk's last read result, not from the returned
                // buffer.
                newMap.SetBit(i, !__Disks[i].LastReadResult().DiskResult().equals(DiskResult.Ok));

                // At single-sector size a source failure is recorded here directly, and every
                // target's count grows by one sector, since the comparing threads skip this case.
                if (i == 0 && !__IsPatternComparing && newMap.GetBit(0) && lbCount == 1)
                {
                    ArrayList<Long> result = new ArrayList<>(4);
                    result.add(0L);
                    result.add(startSector);
                    result.add(startSector + lbCount - 1);
                    result.add(1L);
                    AddResults(result, lbCount, 0);

                    synchronized(__ComparisonResultsMonitor)
                    {
                        for (int j = 1; j < __ComparedSectorsCount.length; j++)
                            __ComparedSectorsCount[j] += 1;
                    }
                }

            }
        }
        return newMap;
    }

    /**
     * USB and PCI ports count as powered, while other ports ask the GPIO mediator about the source
     * channel's power line.
     */
    private boolean HasPower()
    {
        PortCommutation port = __Disks[0].Channel().Port();

        if (port != PortCommutation.USB && port != PortCommutation.PCI)
        {        
            return GPIOMediator.Instance().DevicePower(__Disks[0].Channel().GPIOIndex());       
        }
        else
        {        
            return true;
        }
    }

    /**
     * Recovery works only on the source disk; its stop checker reads __Stopped so Stop can break
     * off a recovery in progress.
     */
    private TimeoutRecoverySystem CreateTimeoutRecoverySystem()
    {
        TimeoutRecoverySystem system = new TimeoutRecoverySystem(__Disks[0], 0, __MaxPowerCycles, 10000, 20000, this, GPIOMediator.Instance());
        system.SetStopChecker(new StopCheckable(){
            @Override
            public boolean IsStopped() {
                return __Stopped;
            }
        });
        return system;
    }

    /**
     * Runs the read on UnitCore's executor, and any exception becomes a CopyBuffer with an Error
     * result, so callers see a failed read instead of an ExecutionException.
     */
    private Future<CopyBuffer> Read(final ATADisk disk, final int targetsCount, final long startSector, final long lbCount, final int timeOut)
    {
        return UnitCore.Instance().RunAsync(new Callable<CopyBuffer>(){

            @Override
            public CopyBuffer call() throws Exception {
                 try                    
                {
                    return disk.ReadSectors(targetsCount, startSector, (int)lbCount, IOMode.DMA, timeOut,false, false);
                }
                catch(Exception e)
                {
                    return new CopyBuffer(DiskResult.Error);
                } 
            }             
        });
    }

	/// Re-reads a block that had read errors in smaller parts, down to single sectors
	/// @param startSector starting sector to re-read
	/// @param lbCount amount of sectors to re-read
	/// @param disksReadMap map of disks to read from
    private void DetailedReading(long startSector, long lbCount, ByteBitmap disksReadMap)
    {

        long currentStartSector = startSector;
        long sectorsLeft = lbCount;
        // Uses the same 256-sector then single-sector split as DetailedComparing, so both sides
        // agree on block boundaries.
        lbCount = (sectorsLeft > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1;

        while (sectorsLeft > 0)
        {
            if (!CheckMaxResultsCount() || __Stopped)
            {
                return;
            }

            ByteBitmap readingSucceededMap;

            try
            {
                readingSucceededMap = PerformNextReading(currentStartSector, lbCount, disksReadMap, 20000);
            }
            catch (Exception ex)
            {
                AtolaLogger.WriteError(ex);
                return;
            }

            if (__Stopped)
            {
                return;
            }

            boolean readingSucceeded = readingSucceededMap.GetMap() == 0;

            // Recurses only for parts larger than one sector, as DetailedComparing does, and
            // passes on only the disks that failed in this part.
            if (!readingSucceeded && lbCount > 1)
            {
                if (!__IsPatternComparing)
                {
                    ChangeMapOnError(readingSucceededMap);
                }

                DetailedReading(currentStartSector, lbCount, readingSucceededMap);            
            }

            sectorsLeft -= lbCount;
            currentStartSector += lbCount;
            // Shrinks only the final part to the sectors that remain.
            lbCount = (sectorsLeft > lbCount) ? lbCount : sectorsLeft;        
        }

    }

    /**
     * Returns findings followed by one compared-sector delta per disk, plus the drained errors and
     * the recovery flag.
     */
    public Pair<Long[], Object[]> TakeOutAllResults()
    {
        Long[] results;
        Object[] errors;

        synchronized(__ComparisonResultsMonitor)
        {
            for (int i = 0; i < __Disks.length; i++)
            {
                // With one source and two targets, three deltas are appended after the four-long
                // groups, in disk order.
                __ComparisonResults.add(__ComparedSectorsCount[i] - __LastComparedSectorsCount[i]);
            }

            // Snapshots the current counts so the next call reports only new progress.
            System.arraycopy(__ComparedSectorsCount, 0, __LastComparedSectorsCount, 0, __ComparedSectorsCount.length);

            results = new Long[__ComparisonResults.size()];
            results = __ComparisonResults.toArray(results);
            // Clearing the list also releases producers blocked in CheckMaxResultsCount.
            __ComparisonResults.clear();

            if (__Results == null)
            {
                errors = new Object[0];
            }
            else
            {
                errors = new Object[__Results.size()];

                for (int i = 0; i < __Results.size(); i++)
                {
                    errors[i] = __Results.get(i);
                }
                __Results.clear();
            }
        }

        Object [] errorsAndRecoveryState = new Object[2];
        errorsAndRecoveryState[0] = errors;
        // Read outside the lock, so it is the flag value at the moment of return.
        errorsAndRecoveryState[1] = __TimeoutRecoverySystemProcess;
        return new Pair(results, errorsAndRecoveryState);
    }

    @Override
    public void Stop()
    {
        // Set first so every polling loop exits before the aborts below take effect.
        __Stopped = true;

        for (ATADisk disk: __Disks)
        {
            if (disk != null)
            {
                disk.AbortCurrentOperation();
            }
        }

        boolean anyAlive = true;

        // Waits up to two rounds of 100 ms for comparing threads to end by themselves, rechecking
        // after each pause.
        for (int loops = 2; anyAlive && loops > 0; loops--)
        {
            anyAlive = false;

            for (ComparingThread t: __ComparingThreads)
            {
                if (t != null)
                {
                    anyAlive = t.isAlive();

                    if (anyAlive)
                    {
                        break;                
                    }
                }
            }
            Helper.ThreadSleep(100);
        }

        // Threads still alive after waiting are interrupted so a sleep inside a wait loop ends
        // early.
        for (ComparingThread t: __ComparingThreads)
        {
            if ((t != null) && t.isAlive())
            {
                t.interrupt();
            }
        }
    }

    @Override
    public boolean IsStopped()
    {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device()
    {
        return __Disks[0];
    }

    @Override
    public void run()
    {
        // Clears any abort left from an earlier Stop so the new reads can run.
        for (ATADisk disk : __Disks)
        {
            disk.CancelAbortCurrentOperation();
        }
        // Pattern mode uses one comparing thread for disk 0; otherwise each target gets its own
        // thread, indexed by its disk position.
        if (__IsPatternComparing)
        {
            __ComparingThreads = new ComparingThread[1];
            __ComparingThreads[0] = new ComparingThread(0);
            __ComparingThreads[0].start();
        }
        else
        {
            __ComparingThreads = new ComparingThread[__Disks.length - 1];

            for (int i = 1; i < __Disks.length; i++)
            {
                __ComparingThreads[i - 1] = new ComparingThread(i);
                __ComparingThreads[i - 1].start();
            }
        }

        try
        {
            // Reading runs on this thread while comparing threads consume its buffers; joining
            // then waits for them to finish the last blocks.
            StartReading();

            for (ComparingThread t: __ComparingThreads)
            {
                t.join();
            }
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.Write(ex);
        }
        finally
        {
            // Marks the worker stopped even after a normal finish so no loop keeps polling.
            __Stopped = true;

            Helper.ThreadSleep(500);

            for (ATADisk disk : __Disks)
            {
                disk.CancelAbortCurrentOperation();
                // Frees every disk's remaining copy buffers after clearing the abort flag.
                disk.FreeAllCopyBuffers();
            }
        }
    }
}
