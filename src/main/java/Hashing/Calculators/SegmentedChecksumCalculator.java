package Hashing.Calculators;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Hashing.ChecksumSegment;
import Hashing.Digest;
import Hashing.DigestState;
import Hashing.HashType;

import java.util.ArrayList;

/**
 * Hashes the sectors in segments of segmentSectors each: a segment is finished when its last
 * sector is hashed, and then waits in a list until FlushHashes hands it out. With alignSegments
 * a segment ends at the next multiple of the segment size, otherwise a full segment size after
 * its first sector.
 */
public final class SegmentedChecksumCalculator extends BaseChecksumCalculator
{
    private final Digest __Digest;
    private final long __SegmentSectors;
    private final boolean __AlignSegments;
    private final ArrayList<ChecksumSegment> __Segments = new ArrayList<>();
    // The segment being hashed (its checksum not yet known), or null until the next Update.
    private ChecksumSegment __Current;
    private long __Lba;
    private long __LastLba;
    private boolean __Error;
    // What Update found, so UndoUpdate can put it back.
    private DigestState __UndoState;
    private ChecksumSegment __UndoCurrent;
    private int __UndoCount;

    public SegmentedChecksumCalculator(final int HashObjectIndex, final HashType hashType, final long segmentSectors,
                                       final boolean alignSegments, final boolean freeCopyBufferAfterUpdate)
    {
        super("SegmentedChecksumCalculator " + HashObjectIndex + ": " + hashType, freeCopyBufferAfterUpdate);
        __Digest = new Digest(HashObjectIndex, hashType);
        __SegmentSectors = segmentSectors;
        __AlignSegments = alignSegments;
    }

    /**
     * Hands over the sectors LBA to LastLBA held in the first Size bytes of copyBuffer; error
     * marks every segment they fall in.
     */
    public void Update(final CopyBuffer copyBuffer, final int Size, final long LBA, final long LastLBA, final boolean error)
    {
        WaitForHashCalculation();
        if (copyBuffer == null)
        {
            throw new IllegalArgumentException("copyBuffer");
        }
        __UndoState = __Digest.GetState();
        __UndoCurrent = __Current;
        __UndoCount = __Segments.size();
        synchronized (__UpdateMonitor)
        {
            __CopyBuffer = copyBuffer;
            __DataSize = Size;
            __Lba = LBA;
            __LastLba = LastLBA;
            __Error = error;
            __IsRunning.set(true);
            __UpdateMonitor.notify();
        }
    }

    /**
     * Undoes only the most recent Update, including the segments it finished if they were not
     * flushed yet.
     */
    public void UndoUpdate()
    {
        WaitForHashCalculation();
        __Digest.Resume(__UndoState);
        __Current = __UndoCurrent;
        while (__Segments.size() > __UndoCount)
        {
            __Segments.remove(__Segments.size() - 1);
        }
    }

    /**
     * Finishes the current segment, if it holds any sector, and starts the next one at lba;
     * error marks the new segment from its start.
     */
    public void StartNextSegment(final long lba, final boolean error)
    {
        WaitForHashCalculation();
        if (__Current != null && __Current.LastLBA() >= __Current.LBA())
        {
            FinishSegment();
        }
        __Digest.Reset();
        __Current = new ChecksumSegment(lba, lba - 1, null, error);
    }

    /**
     * Hands out the segments finished since the last call; force also finishes the current one
     * first, if it holds any sector.
     */
    public ChecksumSegment[] FlushHashes(final boolean force)
    {
        WaitForHashCalculation();
        if (force && __Current != null && __Current.LastLBA() >= __Current.LBA())
        {
            FinishSegment();
        }
        final ChecksumSegment[] result = __Segments.toArray(new ChecksumSegment[0]);
        __Segments.clear();
        return result;
    }

    private long SegmentEnd(final long lba)
    {
        return (__AlignSegments ? lba - lba % __SegmentSectors : lba) + __SegmentSectors - 1;
    }

    private void FinishSegment()
    {
        __Segments.add(new ChecksumSegment(__Current.LBA(), __Current.LastLBA(), __Digest.GetFinalDigest(), __Current.Error()));
        __Digest.Reset();
        __Current = null;
    }

    @Override
    protected void Calculate()
    {
        final int sectorSize = (int)(__DataSize / (__LastLba - __Lba + 1));
        int offset = 0;
        for (long lba = __Lba; lba <= __LastLba; )
        {
            if (__Current == null)
            {
                __Current = new ChecksumSegment(lba, lba - 1, null, false);
            }
            final long end = SegmentEnd(__Current.LBA());
            final long last = Math.min(__LastLba, end);
            final int size = (int)(last - lba + 1) * sectorSize;
            // A slice, so the part of the buffer for this segment starts at index 0.
            __Digest.UpdateByteBuffer(__CopyBuffer.Buffer().duplicate().clear().position(offset).slice(), size);
            __Current = new ChecksumSegment(__Current.LBA(), last, null, __Current.Error() || __Error);
            if (last == end)
            {
                FinishSegment();
            }
            offset += size;
            lba = last + 1;
        }
        if (__FreeCopyBufferAfterUpdate)
        {
            CopyBufferManager.Instance().Free(__CopyBuffer);
        }
    }
}
