/*
 * Fronts a CommandPacketRouter for an imaging run: block lookups, processed-block reports,
 * write-error questions, pass and direction changes and the finish signal are all forwarded to the
 * router. FindNextBlock overlaps lookups with the caller's work. After each block it returns, it
 * starts an async lookup for the following cursor, and it uses that result only when the next call
 * asks for the same cursor. BlockProcessed reports each result and keeps it in a concurrent set
 * until a background double-check gets the router to confirm it. The flag from SetHasRemoteTargets
 * at report time decides which router call reports a block.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import Communication.CommunicationException;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.UnitCore;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RemoteImager {

    /*
     #region class fields
     */
    protected final CommandPacketRouter __Router;
    /**
     * Pending prefetch for the cursor in __FindNextBlockTaskParameter. Its result is used only
     * while that cursor is still stored and matches the caller's block.
     */
    private Future<Block> __NextBlockTask;
    private Block __FindNextBlockTaskParameter;
    private Block __LastImagedBlock;
    private boolean __HasRemoteTargets;
    /**
     * Results reported but not yet confirmed by the router. It is a concurrent set because
     * BlockProcessed adds to it while the background double-check iterates over it and removes
     * from it.
     */
    private final Set<BlockProcessedResult> __UnapprovedProcessedResults;
    /**
     * Set while a double-check run is iterating, so a run started meanwhile returns at once. It is
     * volatile so that a flag written on one pool thread is seen by the next.
     */
    private volatile boolean __IsDoubleCheckInProgress;

    /*
     #endregion
     #region class methods
     */
    public RemoteImager(CommandPacketRouter router) {
        // A null router fails here with NullPointerException rather than on the first forwarded
        // call.
        Preconditions.checkNotNull(router);

        __Router = router;
        __UnapprovedProcessedResults = Sets.newConcurrentHashSet();
    }

    private void BlockProcessedInternal(DiskResult result, Block block, boolean isIndentedBlock, long time) throws CommunicationException {
        if (__HasRemoteTargets) {
            __Router.ImagingBlockProcessedWithRemoteTargets(result, block, isIndentedBlock, time);
        } else {
            __Router.ImagingBlockProcessed(result, block, isIndentedBlock, time);
        }
    }

    /*
     If an exception occurs - tries again once; an exception on the second attempt
     propagates to the caller.
     */
    private Block FindNextBlockInternal(Block currentBlock, boolean isReverseDirection, boolean isPassCheck) throws CommunicationException {
        Block block;
        try {
            block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
        } catch (Exception e) {
            block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
        }

        // An LBA of -1 or a count of 0 from the router means nothing is left to read in that
        // direction. Both become null, which FindNextBlock and CheckIfAnythingToRead treat as the
        // end.
        if (block.LBA() == -1) {
            return null;
        }

        if (block.Count() == 0) {
            return null;
        }

        return block;
    }

    private void ClearCachedNextBlock() {
        // Only the cursor is cleared. The task stays in __NextBlockTask but no longer matches any
        // caller, so the next FindNextBlock does a synchronous lookup and then drops the task.
        __FindNextBlockTaskParameter = null;
    }

    /**
     * Plain lookup without the pass check. Subclasses override it, and both the synchronous path
     * and the prefetch in FindNextBlock go through it.
     */
    public Block FindNextBlockInternal(Block currentBlock, boolean isReverseDirection) throws CommunicationException {
        return FindNextBlockInternal(currentBlock, isReverseDirection, false);
    }

    public boolean CheckIfAnythingToRead(Block cursor, boolean isReverseDirection) throws CommunicationException {
        // Calls the private overload directly with the pass check set, so a subclass override of
        // the two-argument lookup is bypassed here.
        return FindNextBlockInternal(cursor, isReverseDirection, true) != null;
    }

    public Block FindNextBlock(final Block currentBlock, final boolean isReverseDirection)
            throws CommunicationException {
        if (currentBlock == null) {
            throw new IllegalArgumentException("currentBlock");
        }

        Block nextBlock;
        // Only a caller that passes exactly the cursor stored when the prefetch started gets the
        // prefetched result; any other block forces a synchronous lookup. Direction is not
        // compared: the task uses the direction of the call that started it.
        if (__NextBlockTask != null && currentBlock.equals(__FindNextBlockTaskParameter)) {
            try {
                nextBlock = __NextBlockTask.get();
            } catch (InterruptedException | ExecutionException ex) {
                //If exception occured on next block task attempt to do synchronous call
                AtolaLogger.Write(ex);
                nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
            }
        } else {
            nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
        }

        // Both the task and its cursor are dropped before returning, so a prefetch result is used
        // at most once. When the end is reached, no new prefetch is started.
        __NextBlockTask = null;
        ClearCachedNextBlock();
        if (nextBlock == null) {
            return null;
        }
        // The next prefetch starts from the cursor that follows the block just returned, using the
        // caller's block size and direction.
        // The task gets its own copy of the cursor, since the field may be cleared before it runs.
        final Block nextCursor = ImagerState.GetNextCursor(nextBlock, currentBlock.Count(),
                isReverseDirection);
        __FindNextBlockTaskParameter = nextCursor;

        __NextBlockTask = UnitCore.Instance().RunAsync(new Callable<Block>() {
            @Override
            public Block call() throws CommunicationException {
                try {
                    // This goes through the overridable two-argument overload, so a subclass's
                    // lookup is also what gets prefetched. A failure is rethrown, so FindNextBlock
                    // looks the block up again instead of taking it for an end of data.
                    return FindNextBlockInternal(nextCursor, isReverseDirection);
                } catch (Exception e) {
                    AtolaLogger.Write(e);
                    throw e;
                }
            }
        });

        return nextBlock;
    }

    public void BlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long time) throws CommunicationException {
        // Kept for WaitLastBlockProcessed even if the report below fails.
        __LastImagedBlock = block;
        try {
            // Added before sending, so a result whose report fails is still pending for the
            // double-check.
            __UnapprovedProcessedResults.add(new BlockProcessedResult(result, block, isIndentedBlock, time));
            BlockProcessedInternal(result, block, isIndentedBlock, time);
            RunDoubleCheckAsync();
        } catch (CommunicationException e) {
            // One retry of the report; a second CommunicationException propagates. This path
            // schedules no double-check, so the pending result waits until a later successful
            // report starts one.
            BlockProcessedInternal(result, block, isIndentedBlock, time);
        }
    }

    private void RunDoubleCheckAsync() {
        UnitCore.Instance().RunAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Skips when another run is active. Results that run does not see stay in the set
                // for a later run.
                if (__IsDoubleCheckInProgress) {
                    return false;
                }

                __IsDoubleCheckInProgress = true;
                for (BlockProcessedResult bpr : __UnapprovedProcessedResults) {
                    try {
                        boolean blockMarked = __Router.ImagingDoubleCheckBlockProcessed(bpr.Result(), bpr.Block(),
                                bpr.IsIndentedBlock(), bpr.Time());
                        if (blockMarked) {
                            // Only results the router confirms are removed. The concurrent set
                            // allows removal during iteration.
                            __UnapprovedProcessedResults.remove(bpr);
                        }
                    } catch (CommunicationException ex) {
                        //the result stays unapproved and is checked again on the next run
                    }
                }
                __IsDoubleCheckInProgress = false;
                return true;
            }
        });
    }

    public void SendBlockRemote(Block block, CopyBuffer buffer) {
        __Router.SendToLargeDataSenderAsync(block, buffer);
    }

    public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results) {
        try {
            // A communication failure counts as a refusal to continue, so the caller gets false.
            return __Router.ImagingWriteError(block, results);
        } catch (CommunicationException e) {
            //nothing to do here
            return false;
        }
    }

    public void NotifyGrowingProgress(byte targetNumber, byte progress, long requiredLbCount) {
        __Router.ImagingNotifyGrowingProgress(targetNumber, progress, requiredLbCount);
    }

    public void OnProceedToNextPass(ImagerState state) {
        // The block before the last direction change must be non-null here, since its LBA and
        // count are sent. The IO mode goes out as its ordinal.
        Block block = state.GetLastBlockBeforeDirectionChange();
        __Router.OnProceedToNextPass(state.MaxBlockSize(), state.Timeout(),
                state.IoMode().ordinal(), state.JumpSectors(), state.IsReverseDirection(), state.DisableReadLookAhead(),
                state.ConsecutivePowerCycles(), state.ConsecutiveErrors(), state.ResetCount(),
                state.PowerCycleCount(), state.PassNumber(), block.LBA(), block.Count());
    }

    public void OnDirectionChanged(boolean isReverse, Block lastBlockBeforeDirectionChange) {
        // Drops the prefetch match, so a block looked up for the old direction is not returned
        // after the change.
        ClearCachedNextBlock();
        __Router.OnDirectionChange(isReverse, lastBlockBeforeDirectionChange);
    }

    public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException {
        return __Router.WriteRemoteTargets(block);
    }

    public void ImagingFinished(IntermediateType additionalInformation) {
        __Router.ImagingFinished(additionalInformation);
    }

    void WaitLastBlockProcessed() {
        // Nothing is asked before the first BlockProcessed call. After that, the router is queried
        // for the first LBA of the most recent block.
        if (__LastImagedBlock != null) {
            __Router.ImagingIsSectorProcessed(__LastImagedBlock.LBA(), true);
        }
    }

    int FacedErrors() {
        // The base imager counts no errors; RemoteImagerMock returns its recorded count.
        return 0;
    }

    /**
     * No-op in the base class; the mock stores the state.
     */
    void SetImagerState(ImagerState state) {
    }

    void SetHasRemoteTargets(boolean hasRemoteTargets) {
        __HasRemoteTargets = hasRemoteTargets;
    }

    /*
     #endregion
     */
}
