package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import Common.BlockWithData;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.file.Path;
import java.util.Arrays;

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
		// Data shorter than its sector: the rest of the sector is zeros.
		worker.PutBlockToWriteCache(new BlockWithData(10, 1, TestDrive.Filled(3, 2)));
		// More than a pool buffer holds: the write fails and nothing after it is written.
		worker.PutBlockToWriteCache(new BlockWithData(0, 4097, TestDrive.Filled(4097 * 512, 3)));
		worker.PutBlockToWriteCache(new BlockWithData(20, 1, TestDrive.Filled(512, 4)));
		worker.join(10000);
		assertTrue(worker.IsStopped());
		assertFalse(CopyBufferManager.Instance().IsAnyBufferAllocated());

		DiskResultWithData[] results = worker.TakeOutAllResults();
		assertEquals(3, results.length);
		long[] lbas = { 10, 10, 0 };
		for (int i = 0; i < 3; i++)
		{
			assertEquals(i < 2 ? DiskResult.Ok : DiskResult.Error, results[i].DiskResult());
			assertEquals(lbas[i], results[i].LongResult());
		}
		// A failed write still carries the sectors it was asked for.
		assertEquals(4097, results[2].IntegerSubresult());
		assertEquals(0, worker.TakeOutAllResults().length);
		byte[] shortData = new byte[512];
		Arrays.fill(shortData, 0, 3, (byte) 2);
		assertArrayEquals(shortData, TestDrive.Image(dir, 10, 512, null));
		assertArrayEquals(TestDrive.Filled(512, 1), TestDrive.Image(dir, 11, 512, null));
		assertArrayEquals(TestDrive.Filled(512, 0), TestDrive.Image(dir, 20, 512, null));
	}
}
