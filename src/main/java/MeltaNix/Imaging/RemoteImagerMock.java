/*
 * Stands in for RemoteImager without using the router for block lookups and reports. A local map
 * spanning the settings' LBA range supplies the next block, processed blocks are marked in that
 * map, and failing blocks are recorded as error strings. Remote sends just free the buffer, and
 * write-error continuation returns a flag set by SetContinueAfterError. Map access is serialized
 * by one lock because FindNextBlock's prefetch reaches the overridden lookup from another thread.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import MeltaNix.Communication.CommandPacketRouter;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class RemoteImagerMock extends RemoteImager {

    /*
     #region class fields
     */
    private final Settings __Settings;
    private List<String> __FacedErrors;
    private ImagerState __State;
    private boolean __ContinueAfterWriteError = false;
    private RemoteImagingMapMock __Map;
    private final Object __MapLocker = new Object();

    /*
     #endregion
     #region class methods
     */
    public RemoteImagerMock(CommandPacketRouter router, Settings settings) {
        super(router);

        __Settings = settings;
        __FacedErrors = new ArrayList<>();
        // The map covers StartLba through EndLba inclusive; for example, 100 and 199 give a block
        // of 100 sectors at LBA 100.
        __Map = new RemoteImagingMapMock(new Block(__Settings.StartLba(),
                __Settings.EndLba() - __Settings.StartLba() + 1));
    }

    private int BlockSize() {
        return __State.MaxBlockSize();
    }

    private void AddError(long lba, long sectorCount) {
        Block newError = new Block(lba, sectorCount);
        __FacedErrors.add(newError.toString());
    }

    @Override
    public Block FindNextBlockInternal(Block currentBlock, boolean isReverse) {
        synchronized (__MapLocker) {
            if (isReverse) {
                return __Map.FindBackwardBlock(currentBlock);
            } else {
                return __Map.FindForwardBlock(currentBlock);
            }
        }
    }
    
    @Override
    public boolean CheckIfAnythingToRead(Block currentBlock, boolean isReverse) {
        // Unlike the base class, this goes through the overridable lookup, so the router's
        // pass-check lookup is never used.
        return FindNextBlockInternal(currentBlock, isReverse) != null;
    }

    @Override
    public void BlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long time) {
        // Results other than Error, Timeout and Ok are neither recorded nor marked in the map.
        if (result == DiskResult.Error || result == DiskResult.Timeout) {
            AddError(block.LBA(), block.Count());
            // A failing block is marked in the map only when it is a single sector. A larger
            // failing block stays unmarked, so the lookup can return it again.
            if (block.Count() == 1) {
                synchronized(__MapLocker) {
                    __Map.BlockProcessed(block);                        
                }
            }
        } else if (result == DiskResult.Ok) {
            synchronized(__MapLocker) {
                __Map.BlockProcessed(block);                    
            }
        }
    }

    @Override
    public void SendBlockRemote(Block block, CopyBuffer buffer) {        
        // The buffer is freed here instead of being sent, so the caller must not use it after this
        // call.
        CopyBufferManager.Instance().Free(buffer);
    }

    @Override
    int FacedErrors() {
        return __FacedErrors.size();
    }

    @Override
    public void OnProceedToNextPass(ImagerState state) {

    }

    public void SetContinueAfterError(boolean val) {
        __ContinueAfterWriteError = val;
    }

    @Override
    public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results) {
        // Returns false until SetContinueAfterError sets it otherwise.
        return __ContinueAfterWriteError;
    }

    @Override
    void SetImagerState(ImagerState state) {
        // State must be non-null; it is kept for BlockSize.
        Preconditions.checkNotNull(state);
        __State = state;
    }

    @Override
    public void ImagingFinished(IntermediateType additionalInfo) {
    }

    RemoteImagingMapMock GetMap() {
        return __Map;
    }
    /*
     #endregion
     */
}
