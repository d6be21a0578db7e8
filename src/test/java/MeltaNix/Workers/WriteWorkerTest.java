package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import Common.BlockWithData;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriteWorkerTest
{
	@Test
	void WritesQueuedBlocksInOrderAndStopsOnFirstFailedWrite(@TempDir Path dir) throws Exception
	{
		WriteWorker worker = new WriteWorker(TestDrive.Disk(dir, 64, 0, ""));
		worker.start();
		worker.PutBlockToWriteCache(new BlockWithData(10, 2, TestDrive.Filled(1024, 1)));
		worker.PutBlockToWriteCache(new BlockWithData(10, 1, TestDrive.Filled(512, 2)));
		// Past the last sector: the write fails and nothing after it is written.
		worker.PutBlockToWriteCache(new BlockWithData(63, 2, TestDrive.Filled(1024, 3)));
		worker.PutBlockToWriteCache(new BlockWithData(20, 1, TestDrive.Filled(512, 4)));
		worker.join(10000);
		assertTrue(worker.IsStopped());

		DiskResultWithData[] results = worker.TakeOutAllResults();
		assertEquals(3, results.length);
		long[] lbas = { 10, 10, 63 };
		for (int i = 0; i < 3; i++)
		{
			assertEquals(i < 2 ? DiskResult.Ok : DiskResult.Error, results[i].DiskResult());
			assertEquals(lbas[i], results[i].LongResult());
		}
		assertEquals(0, worker.TakeOutAllResults().length);
		assertArrayEquals(TestDrive.Filled(512, 2), TestDrive.Image(dir, 10, 512, null));
		assertArrayEquals(TestDrive.Filled(512, 1), TestDrive.Image(dir, 11, 512, null));
		assertArrayEquals(TestDrive.Filled(512, 0), TestDrive.Image(dir, 20, 512, null));
	}
}
