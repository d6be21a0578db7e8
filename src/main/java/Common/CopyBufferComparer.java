package Common;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares sector buffers 512 bytes at a time and reports the differing sectors as absolute LBA
 * ranges, adjacent sectors joined into one block.
 */
public class CopyBufferComparer
{
	private static final int SECTOR_SIZE= 512;

	/**
	 * Compares the sectors of block held by source and target.
	 */
	public BlockComparisonResult Compare(CopyBuffer source, CopyBuffer target, Block block)
	{
		return Compare(source.Buffer(), target.Buffer(), false, false, block);
	}

	/**
	 * Compares every sector of block in diskBuffer with the one-sector pattern. In LBA-pattern mode
	 * the expected sector is the pattern with the sector's LBA in decimal ASCII at its start, as
	 * FillEraser writes it.
	 */
	public BlockComparisonResult CompareBlockWithPattern(CopyBuffer diskBuffer, CopyBuffer patternBuffer, boolean isLBAPattern, Block block)
	{
		return Compare(diskBuffer.Buffer(), patternBuffer.Buffer(), true, isLBAPattern, block);
	}

	private static BlockComparisonResult Compare(ByteBuffer data, ByteBuffer other, boolean isPattern, boolean isLBAPattern, Block block)
	{
		final List<Block> unmatched= new ArrayList<>();
		final byte[] expected= new byte[SECTOR_SIZE];
		long firstUnmatched= -1;

		for( int i= 0; i< block.CountAsInt(); i++ ){
			final long lba= block.LBA()+ i;
			ByteBuffer wanted= other.slice(isPattern? 0: i* SECTOR_SIZE, SECTOR_SIZE);
			if( isLBAPattern ){
				wanted.get(0, expected);
				final byte[] digits= Long.toString(lba).getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(digits, 0, expected, 0, digits.length);
				wanted= ByteBuffer.wrap(expected);
			}

			if( !data.slice(i* SECTOR_SIZE, SECTOR_SIZE).equals(wanted) ){
				if( firstUnmatched< 0 )
					firstUnmatched= lba;
			}else if( firstUnmatched>= 0 ){
				unmatched.add(new Block(firstUnmatched, lba- firstUnmatched));
				firstUnmatched= -1;
			}
		}
		if( firstUnmatched>= 0 )
			unmatched.add(new Block(firstUnmatched, block.NextAfterLastLBA()- firstUnmatched));

		return new BlockComparisonResult(unmatched);
	}
}
