package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATADisk;
import DalmeTix.Enums.MediaScanType;

import Common.ATAResultWithData;
import Common.Pools.AtolaThreadPool;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests linear, backward and fast media scans over a disk with unreadable sectors and a hang. Scan
 * runs the scanner on the pool and renders each block as "lba+count", adding "!" on failure, until
 * the scanner completes or stops.
 */
class MediaScannerTest
{
	/** Scans as the Scan command polls: "first+count" of each block read, "!" marking an error. */
	static List<String> Scan(MediaScanner scanner)
	{
		AtolaThreadPool.Instance().Run(scanner);
		List<String> blocks = new ArrayList<>();
		for (boolean inProgress = true; inProgress; )
		{
			// The flag is read before draining, so blocks reported just before the end are still
			// collected.
			inProgress = !scanner.IsCompleted() && !scanner.IsStopped();
			for (ATAResultWithData result : scanner.TakeOutAllResults())
			{
				blocks.add(result.LBA() + "+" + result.SectorCount() + (result.IsOK() ? "" : "!"));
			}
		}
		return blocks;
	}

	@Test
	void ScansLinearBackwardAndFastAndStopsOnAHungDrive(@TempDir Path dir) throws Exception
	{
		ATADisk disk = TestDrive.Disk(dir, 1000, 0, "unreadable=300,900-901\nhangAt=600\nhang=reset\n");
		// Reading 600 times out; a reset ends the hang.
		MediaScanner scanner = new MediaScanner(disk, 100, 999, MediaScanType.Linear, 1000);
		// Blocks of 256 from LBA 100: 100..355 holds 300, 356..611 holds the hang at 600, and the
		// final 868..999 holds 900-901.
		assertEquals(List.of("100+256!", "356+256!", "612+256", "868+132!"), Scan(scanner));
		assertTrue(scanner.IsCompleted() && !scanner.IsStopped());
		// Backward from 999: 744..999 holds 900, 488..743 holds 600, 232..487 holds 300, and the
		// rest is 0..231.
		assertEquals(List.of("744+256!", "488+256!", "232+256!", "0+232"), Scan(new MediaScanner(disk, 0, 999, MediaScanType.Backward, 1000)));
		// A fast scan jumps far ahead after an unreadable block.
		assertEquals(List.of("0+256", "256+256!"), Scan(new MediaScanner(disk, 0, 999, MediaScanType.Fast, 1000)));

		disk = TestDrive.Disk(dir, 1000, 0, "hangAt=600\nhang=power\n");
		scanner = new MediaScanner(disk, 0, 999, MediaScanType.Linear, 300);
		// With a power-type hang, the block 512..767 fails and the scan stops there without
		// completing.
		assertEquals(List.of("0+256", "256+256", "512+256!"), Scan(scanner));
		assertTrue(scanner.IsStopped() && !scanner.IsCompleted());
	}
}
