package Common;

/**
 * A range of LBAs: the first LBA and the number of sectors. Blocks are values: two blocks with
 * the same LBA and count are equal, so a block built with an int count finds the map entry of one
 * built with a long count.
 */
public class Block
{
	private final long __LBA;
	private final long __Count;

	public Block(long lba, long count)
	{
		__LBA = lba;
		__Count = count;
	}

	public long LBA()
	{
		return __LBA;
	}

	public long Count()
	{
		return __Count;
	}

	public int CountAsInt()
	{
		return (int) __Count;
	}

	public long LastLBA()
	{
		return __LBA + __Count - 1;
	}

	public long NextAfterLastLBA()
	{
		return __LBA + __Count;
	}

	/**
	 * Joins two blocks that touch or overlap into one, e.g. 10-12 and 13-15 give 10-15; blocks
	 * with a gap between them give null.
	 */
	public static Block Merge(Block a, Block b)
	{
		if (b.LBA() > a.NextAfterLastLBA() || a.LBA() > b.NextAfterLastLBA())
			return null;

		long first = Math.min(a.LBA(), b.LBA());
		return new Block(first, Math.max(a.NextAfterLastLBA(), b.NextAfterLastLBA()) - first);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Block && ((Block) o).__LBA == __LBA && ((Block) o).__Count == __Count;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(__LBA) * 31 + Long.hashCode(__Count);
	}

	@Override
	public String toString()
	{
		return "[" + __LBA + ", " + __Count + "]";
	}
}
