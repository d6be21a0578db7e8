package Common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import org.junit.jupiter.api.Test;

class BlockTest
{
	@Test
	void BlockBuiltWithIntCountFindsEntryOfLongCount()
	{
		HashMap<Block, String> map = new HashMap<>();
		map.put(new Block(4096L, 4096L), "buffer");
		assertEquals("buffer", map.get(new Block(4096L, (int) 4096L)));
		assertNull(map.get(new Block(4096L, 4095)));
	}

	@Test
	void MergeJoinsTouchingBlocksOnly()
	{
		Block merged = Block.Merge(new Block(10, 3), new Block(13, 3));
		assertEquals(new Block(10, 6), merged);
		assertEquals(15, merged.LastLBA());
		assertNull(Block.Merge(new Block(10, 3), new Block(14, 1)));
	}
}
