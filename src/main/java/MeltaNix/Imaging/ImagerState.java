/*
 * Tracks where an imager is on the disk and the parameters of its current pass. Start, Resume,
 * ProceedToNextPass and ApplyNewSettings copy the current pass out of Settings through
 * ApplySettings and then place the cursor and the bound block at the other end of the range; the
 * cursor accessors return null until Start or Resume has run. After each imaged block or jump,
 * AdvanceCursor moves the cursor, and a change of direction swaps cursor and bound. Intermediate
 * results are queued under a lock by AddLogLine and drained by FlushLog, while the indented-cursor
 * flag reports each repositioning to one reader.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.DiskResult;

import MeltaNix.Loggable;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class represents the state of the imager, its pass and intermediate result log.
 * It provides accessors to all settings (pass/jump/timeout etc.) and cursor related methods
 */
class ImagerState implements Loggable
{
    /**
     * All following members are pass-dependant and updated from the current pass of the settings
     */
    private int __MaxBlockSize;
    private int __Timeout;
    private IOMode __IoMode;
    private int __JumpSectors;
    private boolean __IsReverseDirection;
    private boolean __DisableReadLookAhead;

    /**
     * Counters of power cycles, resets and consecutive errors.
     */
    private int __ConsecutivePowerCycles;
    private int __ConsecutiveErrors;
    private int __ResetCount;
    private int __PowerCycleCount;
    /**
     * This is the pass number we are currently working (0-based).
     */
    private int __PassNumber;

    /**
     * Stays 0 until UpdateLastSegmentHashPassNumber copies the current pass number into it.
     */
    private int __LastSegmentedHashPassNumber;

    /**
     * Read and written only while holding __LogLock, so log lines from several threads are neither
     * lost nor interleaved with a flush.
     */
    private final Queue<IntermediateResult> __Log = new LinkedList<IntermediateResult>();
    private final Object __LogLock = new Object();

    /**
     * In forward direction its LBA is the next sector to image; in reverse it is one past the part
     * still to image, starting at EndLba + 1.
     */
    private Block __CurrentCursor;

    /**
     * Block pointing to the end of the image range when imaging forward, or to its start
     * when imaging in reverse direction
     */
    private Block __LastBlockBeforeDirectionChange;

    /**
     * Set whenever the cursor was repositioned; read and cleared by IsIndentedCursor
     */
    private AtomicReference<Boolean> __IsIndentedCursor = new AtomicReference<Boolean>(false);


    /**
     * __PassNumber must already be set and within Passes(), or the array access throws.
     */
    private void ApplySettings(Settings settings)
    {
        Pass pass = settings.Passes()[__PassNumber];
        __MaxBlockSize = pass.MaxBlockSize();
        __DisableReadLookAhead = pass.DisableReadLookAhead();
        __Timeout = pass.Timeout();
        __IoMode = pass.IOMode();
        __IsReverseDirection = pass.IsReverseDirection();
        __JumpSectors = pass.JumpSectors();
    }

    /**
     * Uses __MaxBlockSize, so ApplySettings must run first. Example with StartLba 0 and EndLba
     * 999: forward gives cursor 0 and bound 1000; reverse gives cursor 1000 and bound 0.
     */
    private void ResetBlocks(Settings settings)
    {
        long endLbaForReverse = settings.EndLba() + 1; // Reverse imaging starts just past the last sector

        // If we are starting in reverse direction, we must set __CurrentCursor to be ending, not starting
        if (settings.Passes()[__PassNumber].IsReverseDirection())
        {
            __LastBlockBeforeDirectionChange = new Block(settings.StartLba(), __MaxBlockSize);
            __CurrentCursor = new Block(endLbaForReverse, __MaxBlockSize);
        }
        else
        {
            __CurrentCursor = new Block(settings.StartLba(), __MaxBlockSize);
            __LastBlockBeforeDirectionChange = new Block(endLbaForReverse, __MaxBlockSize);
        }
        // The next IsIndentedCursor call reports the jump to a fresh position.
        __IsIndentedCursor.getAndSet(true);
    }

    /**
     * Rebuilds only the bound block and leaves a resumed cursor where it was saved.
     */
    private void ResetBlockBeforeDirectionChange(Settings settings)
    {
        if (settings.Passes()[__PassNumber].IsReverseDirection())
        {
            __LastBlockBeforeDirectionChange = new Block(settings.StartLba(), __MaxBlockSize);
        }
        else
        {
            // As in ResetBlocks, the forward bound is just past the last sector.
            __LastBlockBeforeDirectionChange = new Block(settings.EndLba() + 1, __MaxBlockSize);
        }
    }

    /**
     * The old bound becomes the new cursor, so imaging continues from the far end of the range
     * toward where it stopped.
     */
    private void SwapBlocks()
    {
        Block tmp = __CurrentCursor;
        __CurrentCursor = __LastBlockBeforeDirectionChange;
        __LastBlockBeforeDirectionChange = tmp;
        __IsIndentedCursor.getAndSet(true);
    }

    /**
     * Gets next cursor for processed imager's block.
     */
    static Block GetNextCursor(Block block, long maxBlockSize, boolean isReverse)
    {
        return isReverse ? new Block(block.LBA(), maxBlockSize) : new Block(block.NextAfterLastLBA(), maxBlockSize);
    }

    /**
     * Advances cursor to next block considering imaging direction, max block size and jumps
     */
    void AdvanceCursor(Block lastImagedBlock, ImagingJump jump)
    {
        // Create new block using max block size
        Block result;
        if(jump == null)
        {
            result = GetNextCursor(lastImagedBlock, __MaxBlockSize, __IsReverseDirection);
        }
        else
        {
            // A no-op here; ImagerStateMock overrides it to log the jump.
            OnJump(jump.Lba());
            // Example in reverse with jump LBA 5000 and max block 256: the cursor is 5256, or 5257
            // for a manual jump.
            long cursorLba = __IsReverseDirection ? jump.Lba() + __MaxBlockSize : jump.Lba();
            // We have to add 1 to cursorLba (if __IsReverseDirection) as we're creating "previous" block
            if(jump.IsManualJump())
            {
                if(__IsReverseDirection) cursorLba += 1;
                AddLogLine(new IntermediateResult(IntermediateType.ManualJump, jump.Lba()));
                // Only manual jumps are logged and flagged as repositioning; automatic ones just
                // move the cursor.
                __IsIndentedCursor.getAndSet(true);
            }
            result = new Block(cursorLba, __MaxBlockSize);
        }

        __CurrentCursor = result;
    }


    Block Cursor()
    {
        return __CurrentCursor;
    }

    Block GetLastBlockBeforeDirectionChange()
    {
        return __LastBlockBeforeDirectionChange;
    }

    void SetLastBlockBeforeDirectionChange(Block block)
    {
        __LastBlockBeforeDirectionChange = block;
    }

    int MaxBlockSize()
    {
        return __MaxBlockSize;
    }

    int Timeout()
    {
        return __Timeout;
    }

    IOMode IoMode()
    {
        return __IoMode;
    }

    int JumpSectors()
    {
        return __JumpSectors;
    }

    boolean IsReverseDirection()
    {
        return __IsReverseDirection;
    }

    boolean DisableReadLookAhead()
    {
        return __DisableReadLookAhead;
    }

    int PassNumber()
    {
        return __PassNumber;
    }

    int ConsecutivePowerCycles()
    {
        return __ConsecutivePowerCycles;
    }

    int ConsecutiveErrors()
    {
        return __ConsecutiveErrors;
    }

    /**
     * Does nothing here; ImagerStateMock stores the throwable.
     */
    void ImagingWasExceptional(Throwable ex) {}

    /**
     * Requires at least one pass and always begins at pass 0 with a freshly placed cursor and
     * bound.
     */
    void Start(Settings settings)
    {
        Preconditions.checkNotNull(settings);
        Preconditions.checkArgument(settings.Passes().length >= 1);

        __PassNumber = 0;
        ApplySettings(settings);
        ResetBlocks(settings);
    }
    /**
     * Takes the cursor, bound and pass number from the saved Settings instead of recomputing them.
     * ApplySettings runs before the bound check because ResetBlockBeforeDirectionChange needs
     * __MaxBlockSize. A saved bound with count 0 is treated as absent and rebuilt.
     */
    void Resume(Settings settings)
    {
        Preconditions.checkNotNull(settings);
        Preconditions.checkArgument(settings.Passes().length >= 1);

        __CurrentCursor = settings.LastBlock();
        __LastBlockBeforeDirectionChange = settings.LastBlockBeforeDirectionChange();
        __PassNumber = settings.CurrentPass();
        ApplySettings(settings);
        if (__LastBlockBeforeDirectionChange.Count() == 0)
            ResetBlockBeforeDirectionChange(settings);

        __IsIndentedCursor.getAndSet(true);
    }
    /**
     * With three passes this succeeds from pass 0 and 1; from pass 2 checkArgument throws
     * IllegalArgumentException.
     */
    void ProceedToNextPass(Settings settings)
    {
        Preconditions.checkNotNull(settings);
        Preconditions.checkArgument(settings.Passes().length > __PassNumber + 1);

        __PassNumber += 1;
        ApplySettings(settings);
        ResetBlocks(settings);
    }

    void ApplyNewSettings(Settings settings)
    {
        Preconditions.checkNotNull(settings);
        // The new pass's direction is compared with the cached one before ApplySettings overwrites
        // it; in the other order a direction change would go unnoticed. The cursor is not
        // repositioned here, unlike ReverseDirection.
        if (settings.Passes()[__PassNumber].IsReverseDirection() != __IsReverseDirection)
        {
            SwapBlocks();
        }
        ApplySettings(settings);
    }

    /**
     * Counts only consecutive power cycles; OnPowerCycle counts the total.
     */
    void OnPowerCycleMade()
    {
        __ConsecutivePowerCycles++;
    }
    IntermediateResult[] FlushLog()
    {
        IntermediateResult[] logsSofar;
        // The copy and the clear happen under one lock, so a concurrently added line lands in this
        // batch or the next, never neither.
        synchronized (__LogLock)
        {
            logsSofar = __Log.toArray(new IntermediateResult[__Log.size()]);
            __Log.clear();
        }
        return logsSofar;
    }

    @Override
    public void AddLogLine(IntermediateResult result)
    {
        Preconditions.checkNotNull(result);
        synchronized (__LogLock)
        {
            __Log.offer(result);
        }
    }

    /**
     * Wraps the type and count as an Ok result with ready ATA status.
     */
    @Override
    public void AddLogLine(IntermediateType intermediateType, int sectorCount)
    {
        AddLogLine(new IntermediateResult(intermediateType, DiskResult.Ok, sectorCount, ATAStatus.ReadyStatus()));
    }

    /**
     * Anchors the cursor at the last block (LBA, or LBA + 1 in forward direction) with its current
     * count, swaps it into the bound, and only then flips the flag. Imaging therefore resumes from
     * the old bound toward that point.
     */
    void ReverseDirection(Block lastBlock)
    {
        __CurrentCursor = new Block(__IsReverseDirection ? lastBlock.LBA() : lastBlock.LBA() + 1,
                __CurrentCursor.Count());

        SwapBlocks();
        __IsReverseDirection = !__IsReverseDirection;
    }

    void OnReset()
    {
        __ResetCount++;
    }

    void OnPowerCycle()
    {
        __PowerCycleCount++;
    }

    int ResetCount()
    {
        return __ResetCount;
    }

    int PowerCycleCount()
    {
        return __PowerCycleCount;
    }

    /**
     * Logs the pass 1-based, so pass 0 is reported as 1.
     */
    void OnPassCompleted(int passNumber)
    {
        AddLogLine(new IntermediateResult(IntermediateType.PassCompleted, passNumber + 1));
    }

    /**
     * Resets only the consecutive counters; total resets and power cycles are kept.
     */
    void ClearAllConsecutiveCounters()
    {
        __ConsecutivePowerCycles = 0;
        __ConsecutiveErrors = 0;
    }

    void IncrementConsecutiveErrors() {
        __ConsecutiveErrors++;
    }

    /**
     * getAndSet(false) means each repositioning is reported as true to one caller only.
     */
    boolean IsIndentedCursor() {
        return __IsIndentedCursor.getAndSet(false);
    }

    /**
     * Example: a max block of 256 with jumps of 128 gives true; a max block of 128 with jumps of
     * 256 gives false.
     */
    boolean IsRereadOnNonLastPass() {
        return __MaxBlockSize > __JumpSectors;
    }

    /**
     * Empty hook, called by AdvanceCursor for every jump.
     */
    void OnJump(long lba) {

    }

    int LastSegmentedHashPassNumber() {
        return __LastSegmentedHashPassNumber;
    }

    void UpdateLastSegmentHashPassNumber() {
        __LastSegmentedHashPassNumber = __PassNumber;
    }
}
