package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import Common.Enums.ProcessWithFilesType;
import Common.ProcessedFile;

import Hashing.HashType;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessWithFilesWorkerTest
{
	@Test
	void HashesFilesBySizeAndRangesWithoutSlackInBatches(@TempDir Path dir) throws Exception
	{
		ProcessWithFilesWorker worker = new ProcessWithFilesWorker(TestDrive.Disk(dir, 64, 0, "unreadable=50\n"), 60,
				ProcessWithFilesType.CalculateHash, new int[] { HashType.htSHA256.ordinal() });
		for (int lba = 0; lba < 64; lba++)
		{
			TestDrive.Image(dir, lba, 0, TestDrive.Filled(512, lba));
		}
		// Size, then start and count of each range: 1000 bytes of 4-5; 1024 bytes of 10-11 and
		// 976 of 30-33; a file on the unreadable sector 50; a size alone, which fails and is
		// dropped; and 27 more of the first.
		ArrayList<Long[]> files = new ArrayList<>();
		files.add(new Long[] { 1000L, 4L, 2L });
		files.add(new Long[] { 2000L, 10L, 2L, 30L, 4L });
		files.add(new Long[] { 512L, 50L, 1L });
		files.add(new Long[] { 512L });
		for (int i = 0; i < 27; i++)
		{
			files.add(files.get(0));
		}
		worker.AddFilesToProcessList(files);
		worker.start();
		// Idle, the worker sleeps between looks at its empty list: all 30 files are done.
		for (long end = System.currentTimeMillis() + 10000; worker.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end; )
		{
			Thread.onSpinWait();
		}
		List<ProcessedFile> results = worker.TakeOutResults();
		assertEquals(25, results.size());
		for (long end = System.currentTimeMillis() + 10000; results.size() < 30 && System.currentTimeMillis() < end; )
		{
			results.addAll(worker.TakeOutResults());
		}
		worker.Stop();
		assertEquals(30, results.size());

		String first = Sha256(dir, new long[] { 4, 1000 });
		assertEquals(List.of(first), results.get(0).Results());
		assertEquals(List.of(Sha256(dir, new long[] { 10, 1024, 30, 976 })), results.get(1).Results());
		assertEquals(List.of(ProcessWithFilesType.CalculateHash), results.get(1).ResultTypes());
		assertEquals(2000L, results.get(1).FileSize());
		assertFalse(results.get(1).HasError());
		assertTrue(results.get(2).HasError());
		assertEquals(50L, results.get(2).StartSector());
		assertEquals(List.of(first), results.get(29).Results());
	}

	/** SHA-256 of byte counts read from the image at LBAs: lba, count, lba, count... */
	static String Sha256(Path dir, long[] parts) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (int i = 0; i < parts.length; i += 2)
		{
			digest.update(TestDrive.Image(dir, parts[i], (int) parts[i + 1], null));
		}
		return HexFormat.of().formatHex(digest.digest());
	}
}
