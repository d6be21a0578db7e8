/*
 * Fans each block of sectors out to a set of checksum calculators. There is one linear
 * ChecksumCalculator per hash type, plus an optional segmented calculator for the first type, and
 * each gets its own hash object index. Update snapshots every linear state before passing on the
 * copy buffer, so RollbackState can undo the most recent Update for linear and segmented
 * calculators alike. Linear calculators are created not to free the copy buffer, so callers wait
 * with WaitForCalculation before reusing it.
 */
package Hashing;

import Common.Block;
import Common.Buffers.CopyBuffer;

import Hashing.Calculators.BaseChecksumCalculator;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.Calculators.SegmentedChecksumCalculator;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public final class HashEngine
{
    /**
     * Only types given to the constructor are keys, and only when linear calculators were
     * requested.
     */
    private final HashMap<HashType, ChecksumCalculator> __LinearCalculators;
    /**
     * Stays -1 until the first Update.
     */
    private long __LastCalculatedSector = -1;

    /**
     * Holds the value of __LastCalculatedSector from before the latest Update. There is only one
     * level, so a second rollback restores the same sector again.
     */
    private long __PreviousLastCalculatedSector = -1;
    private final ArrayList<SegmentedChecksumCalculator> __SegmentedCalculators = new ArrayList<>();
    /**
     * Holds every calculator in creation order, with the segmented one first; Start, Stop and
     * WaitForCalculation walk this list.
     */
    private final ArrayList<BaseChecksumCalculator> __Calculators = new ArrayList<>();
    /**
     * Per-type state captured just before the latest Update, overwritten on each Update.
     */
    private final HashMap<HashType, DigestState> __States;

    public HashEngine(final EnumSet<HashType> hashTypes, final long segmentAlgTotalSectors,
                      final boolean createSegmentedCalculator, final boolean createLinearCalculators)
    {
        checkNotNull(hashTypes);
        checkArgument(!hashTypes.isEmpty());
        int calculatorIndex = 0;
        __LinearCalculators = new HashMap<>(hashTypes.size());
        __States = new HashMap<>(hashTypes.size());

        for (final HashType type : hashTypes)
        {
            // Index 0 goes to the segmented calculator when one is requested, and linear indices
            // follow. For example, with types iterated as A then B and segmentation on: segmented
            // A gets 0, linear A gets 1, linear B gets 2. Without segmentation, linear indices
            // start at 0.
            if (calculatorIndex == 0)
            {
                if (createSegmentedCalculator)
                {
                    final SegmentedChecksumCalculator segmentedCalculator = new SegmentedChecksumCalculator(
                            calculatorIndex, type, segmentAlgTotalSectors, true, false);
                    __SegmentedCalculators.add(segmentedCalculator);
                    __Calculators.add(segmentedCalculator);
                    ++calculatorIndex;
                }
            }

            if (!createLinearCalculators)
            {
                // Returning on the first pass means that without linear calculators at most the
                // single segmented calculator is created.
                return;
            }

            // Passing false leaves freeing the copy buffer to the engine's caller, which must wait
            // for calculation before releasing it.
            final ChecksumCalculator calculator = new ChecksumCalculator(calculatorIndex, type, false);
            __LinearCalculators.put(type, calculator);
            __Calculators.add(calculator);
            ++calculatorIndex;
        }
    }

    public void Start()
    {
        for (final BaseChecksumCalculator tmp : __Calculators)
        {
            tmp.start();
        }
    }

    public void Update(final CopyBuffer buffer, final Block portion, final boolean error)
    {
        // sector count to bytes
        final int count = portion.CountAsInt() * 512;
        checkNotNull(buffer);
        checkNotNull(portion);
        // For example, a Block of 8 sectors gives 8 * 512 = 4096 bytes, which must fit within the
        // copy buffer's size.
        checkArgument(count > 0 && count <= buffer.Size());

        __PreviousLastCalculatedSector = __LastCalculatedSector;
        for (final HashType type : __LinearCalculators.keySet())
        {
            final ChecksumCalculator calculator = __LinearCalculators.get(type);
            // GetState waits for the pending block, so the snapshot is the state just before this
            // buffer, which is what RollbackState restores.
            __States.put(type, calculator.GetState());
            calculator.Update(buffer, count, portion.LastLBA());
        }

        UpdateSegmentedCalculators(buffer, count, portion, error);
        __LastCalculatedSector = portion.LastLBA();
    }

    public void Stop()
    {
        for (final BaseChecksumCalculator calculator : __Calculators)
        {
            calculator.Stop();
        }
    }

    public DigestState[] GetStates()
    {
        // Array order follows the HashMap's iteration, not the order of the type set.
        final DigestState[] result = new DigestState[__LinearCalculators.size()];
        int index = 0;

        for (final ChecksumCalculator calc : __LinearCalculators.values())
        {
            result[index] = calc.GetState();
            ++index;
        }

        return result;
    }

    public void SetState(final HashType type, final DigestState state)
    {
        checkNotNull(state);
        // A type without a linear calculator makes get return null, so this throws
        // NullPointerException.
        __LinearCalculators.get(type).SetState(state);
    }

    public String GetChecksum(final HashType type)
    {
        checkArgument(__LinearCalculators.containsKey(type));
        return __LinearCalculators.get(type).GetChecksum();
    }

    public void RollbackState()
    {
        for (final ChecksumCalculator calculator : __LinearCalculators.values())
        {
            // If Update has never run, no state is saved for the type, so SetState receives null
            // and throws IllegalArgumentException.
            calculator.Reset();
            calculator.SetState(__States.get(calculator.GetHashtype()));
        }
        __LastCalculatedSector = __PreviousLastCalculatedSector;

        for (final SegmentedChecksumCalculator calculator : __SegmentedCalculators)
        {
            calculator.UndoUpdate();
        }
    }

    public ChecksumSegment[] FlushSegments(final boolean force)
    {
        for (final SegmentedChecksumCalculator calculator : __SegmentedCalculators)
        {
            // The constructor adds at most one segmented calculator, so returning on the first
            // pass covers it; without one the method returns null.
            return calculator.FlushHashes(force);
        }
        return null;
    }

    public long GetLastCalculatedSector()
    {
        return __LastCalculatedSector;
    }

    public void WaitForCalculation()
    {
        for (final BaseChecksumCalculator calculator : __Calculators)
        {
            // Waits on every calculator in turn, segmented first, until each has finished its
            // pending block.
            calculator.WaitForHashCalculation();
        }
    }

    public void StartNewHashSegment(final Block block)
    {
        for (final SegmentedChecksumCalculator calculator : __SegmentedCalculators)
        {
            // Each new segment starts at the block's first LBA.
            calculator.StartNextSegment(block.LBA(), false);
        }
    }

    public void UpdateSegmentedCalculators(final CopyBuffer buffer, final int count, final Block block,
                                            final boolean error)
    {
        for (final SegmentedChecksumCalculator calculator : __SegmentedCalculators)
        {
            // Segmented calculators receive the block's first and last LBA plus the error flag,
            // whereas linear ones only receive its last LBA.
            calculator.Update(buffer, count, block.LBA(), block.LastLBA(), error);
        }
    }
}
