/*
 * Tests an eraser that fills an LBA range with random data or with a pattern. Fill runs it on the
 * shared pool and drains its results until it stops, keyed by each result's long result. That
 * gives a TreeMap ordered by block LBA, including the end marker.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATADisk;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Pools.AtolaThreadPool;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FillEraserTest
{
	/** Runs the eraser as the Erase command does; the results by LBA, with the end marker. */
	static TreeMap<Long, DiskResultWithData> Fill(ATADisk disk, long start, long end, FillType type, String pattern) throws Exception
	{
		FillEraser eraser = new FillEraser(disk, start, end, type, pattern);
		AtolaThreadPool.Instance().Run(eraser);
		TreeMap<Long, DiskResultWithData> results = new TreeMap<>();
		for (boolean inProgress = true; inProgress; )
		{
			// The flag is read before draining, so results queued just before the stop are still
			// taken out.
			inProgress = !eraser.IsStopped();
			for (DiskResultWithData result : eraser.TakeOutAllResults())
			{
				results.put(result.LongResult(), result);
			}
		}
		return results;
	}

	@Test
	void FillsWithRandomDataAndCountsRefusedBlocks(@TempDir Path dir) throws Exception
	{
		ATADisk disk = TestDrive.Disk(dir, 10000, 0, "");
		Fill(disk, 5010, 9999, FillType.Random, null);
		// The range 5010..9999 is 4990 sectors: a 4096-sector block at 5010, then 894 sectors at
		// 9106, which is 5010+4096.
		byte[] first = TestDrive.Image(dir, 5010, 4096 * 512, null);
		byte[] second = TestDrive.Image(dir, 9106, 894 * 512, null);
		assertFalse(Arrays.equals(Arrays.copyOf(first, second.length), second), "fresh random data per block");
		int zeroes = 0;
		for (byte b : first)
		{
			zeroes += b == 0 ? 1 : 0;
		}
		// Random bytes give about one zero in 256, so fewer than one in 128 is expected.
		assertTrue(zeroes < first.length / 128, zeroes + " zero bytes");

		// A locked drive refuses every write; each failed block still counts its sectors, by
		// which Erase lays out its error blocks.
		TreeMap<Long, DiskResultWithData> results = Fill(TestDrive.Disk(dir, 10000, 0, "password=x\n"), 10, 5009, FillType.Pattern, "A55A");
		// The range 10..5009 is 5000 sectors: a block of 4096 at 10, one of 904 at 4106, and the
		// end marker at 5010.
		assertEquals(Arrays.asList(10L, 4106L, 5010L), Arrays.asList(results.keySet().toArray()));
		assertEquals(DiskResult.Error, results.get(4106L).DiskResult());
		assertEquals(4096, results.get(10L).IntegerSubresult());
		assertEquals(904, results.get(4106L).IntegerSubresult());
	}
}
