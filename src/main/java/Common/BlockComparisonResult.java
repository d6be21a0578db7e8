package Common;

import java.util.List;

/**
 * The sector ranges (absolute LBAs) found different by CopyBufferComparer.
 */
public class BlockComparisonResult
{
	private final List<Block> __UnmatchedBlocks;

	public BlockComparisonResult(List<Block> unmatchedBlocks)
	{
		__UnmatchedBlocks = unmatchedBlocks;
	}

	public List<Block> UnmatchedBlocks()
	{
		return __UnmatchedBlocks;
	}
}
