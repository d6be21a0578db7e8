/*
 * Tests a hashing worker over an image-backed disk with an unreadable sector and a hang. Hash runs
 * the worker on the shared pool and polls its intermediate results, recording the start LBA of
 * each failed block and then the end LBA. The test then compares the worker's checksums with JDK
 * digests of the image data, where unreadable sectors are replaced by the fill pattern. A second
 * run, with auto-exit set, checks that hashing stops at the first unreadable block.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATADisk;
import DalmeTix.IntermediateResult;

import Common.Helper;
import Common.Pools.AtolaThreadPool;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalculateHashWorkerTest
{
	/** Hashes as the Hash command polls; the first LBA of each error block. */
	static List<Long> Hash(CalculateHashWorker calculator, long lba) throws Exception
	{
		AtolaThreadPool.Instance().Run(calculator);
		List<Long> errors = new ArrayList<>();
		while (!calculator.IsFinished() && !calculator.IsStopped())
		{
			// Each result advances lba by its sector count, so lba is always the first sector not
			// yet reported.
			for (Object result : calculator.TakeOutCalculatedSectorsNumber())
			{
				IntermediateResult r = (IntermediateResult) result;
				// A non-zero disk result marks an error block, and its first LBA is recorded
				// before lba moves past it.
				if (r.DiskResultAsInt() != 0)
				{
					errors.add(lba);
				}
				lba += r.LbCount();
			}
		}
		// For the range 100..9999 this end value is 10000.
		errors.add(lba);
		calculator.join();
		return errors;
	}

	@Test
	void HashesARangeWithUnreadableSectorsAsThePattern(@TempDir Path dir) throws Exception
	{
		ATADisk disk = TestDrive.Disk(dir, 10000, 0, "unreadable=5000\nhangAt=7000\nhang=reset\n");
		byte[] data = new byte[9900 * 512];
		new Random(1).nextBytes(data);
		// The 9900 random sectors written from LBA 100 cover the whole hashed range 100..9999.
		TestDrive.Image(dir, 100, 0, data);
		CalculateHashWorker calculator = new CalculateHashWorker(disk, 100, 9999, EnumSet.of(HashType.htSHA256, HashType.htMD5),
				Helper.DeriveIndexes(3, 2), "EE", (short) 10, 1500, 1000, false);
		// The hang at 7000 times out and timeout recovery resets the drive.
		assertEquals(List.of(5000L, 7000L, 10000L), Hash(calculator, 100));
		assertFalse(calculator.IsStopped());

		for (int lba : new int[] { 5000, 7000 })
		{
			// Sector 5000 sits at offset (5000-100)*512 in data; it is overwritten with the 0xEE
			// pattern the worker uses for unreadable sectors.
			System.arraycopy(TestDrive.Filled(512, 0xEE), 0, data, (lba - 100) * 512, 512);
		}
		ChecksumCollection checksums = calculator.ChecksumCollection();
		assertEquals(List.of(HashType.htMD5, HashType.htSHA256), checksums.GetTypes());
		assertEquals(List.of(Hex("MD5", data), Hex("SHA-256", data)), checksums.Checksums());

		// Auto-exit stops at the first unreadable block, whose result still reaches the poller.
		calculator = new CalculateHashWorker(disk, 100, 9999, EnumSet.of(HashType.htSHA1), Helper.DeriveIndexes(3, 1), "00",
				(short) 10, 1500, 1000, true);
		// The error block at 5000 is one sector long, so the end LBA is 5001.
		assertEquals(List.of(5000L, 5001L), Hash(calculator, 100));
		assertTrue(calculator.IsStopped() && !calculator.IsFinished());
		// Hashed up to the unreadable sector, which is hashed as the pattern.
		byte[] hashed = Arrays.copyOf(data, 4901 * 512);
		// 4901 sectors cover LBAs 100..5000, and the last one is zeroed as the "00" pattern.
		Arrays.fill(hashed, 4900 * 512, hashed.length, (byte) 0);
		assertEquals(List.of(Hex("SHA-1", hashed)), calculator.ChecksumCollection().Checksums());
	}

	static String Hex(String algorithm, byte[] data) throws Exception
	{
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
	}
}
