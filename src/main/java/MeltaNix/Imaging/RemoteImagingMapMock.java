package MeltaNix.Imaging;

import Common.Block;

import java.util.Map;
import java.util.TreeMap;

/**
 * An in-memory map of an LBA range telling which sectors are still unread. Not thread-safe: the
 * callers hold a lock around each use.
 */
public class RemoteImagingMapMock
{
    /**
     * The unread parts: first LBA to the LBA just past the part; parts never touch or overlap.
     */
    private final TreeMap<Long, Long> __Unread = new TreeMap<Long, Long>();
    private final Block __Range;

    public RemoteImagingMapMock(Block range)
    {
        __Range = range;
        __Unread.put(range.LBA(), range.NextAfterLastLBA());
    }

    /**
     * The first unread block at or after the cursor's LBA, of at most the cursor's count, or null
     * when nothing after it is unread.
     */
    public Block FindForwardBlock(Block cursor)
    {
        long from = Math.max(cursor.LBA(), __Range.LBA());
        Map.Entry<Long, Long> part = __Unread.floorEntry(from);
        if (part == null || part.getValue() <= from)
        {
            part = __Unread.higherEntry(from);
            if (part == null) return null;
            from = part.getKey();
        }
        return new Block(from, Math.min(cursor.Count(), part.getValue() - from));
    }

    /**
     * The last unread block below the cursor's LBA (the exclusive end in reverse), of at most the
     * cursor's count, or null when nothing below it is unread.
     */
    public Block FindBackwardBlock(Block cursor)
    {
        Map.Entry<Long, Long> part = __Unread.lowerEntry(Math.min(cursor.LBA(), __Range.NextAfterLastLBA()));
        if (part == null) return null;
        long end = Math.min(part.getValue(), cursor.LBA());
        long start = Math.max(part.getKey(), end - cursor.Count());
        return new Block(start, end - start);
    }

    /**
     * Marks the block's sectors as read.
     */
    public void BlockProcessed(Block block)
    {
        long start = block.LBA();
        long end = block.NextAfterLastLBA();
        // Every part that overlaps the block is cut down to what lies outside it.
        for (Map.Entry<Long, Long> part = __Unread.lowerEntry(end); part != null && part.getValue() > start;
                part = __Unread.lowerEntry(part.getKey()))
        {
            __Unread.remove(part.getKey());
            if (part.getValue() > end) __Unread.put(end, part.getValue());
            if (part.getKey() < start) __Unread.put(part.getKey(), start);
        }
    }
}
