/*
 * Checks ExFatImageFile, which keeps a drive image as a file on an exFAT partition of a disk. The
 * first test creates the file, writes past its end to make it longer, then reopens it under
 * another letter case and reads the data back. It also checks a read past the file's cluster, the
 * volume's free space, and that fsck.exfat accepts the volume after extraction. The second test
 * checks each refusal message for disks without a single exFAT partition with 32 MiB clusters.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import FileSystems.ExFat.ExFATForeginFormatException;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExFatImageFileTest
{
	@TempDir
	Path __Dir;

	@Test
	void CreatesWritesAndReopensImageFile() throws Exception
	{
		// A 1 MiB lead-in of 2048 sectors, then a 256 MiB partition.
		Path image = TestDisks.Image(__Dir, "target.img", 2048 + 524288);
		TestDisks.Entry(image, 0, 0, 0x07, 2048, 524288);
		TestDisks.Format(image, 2048, 524288, "32M");
		ATADisk disk = TestDisks.Disk(image);

		ExFatImageFile file = new ExFatImageFile(disk);
		file.OpenOrCreateEmpty("case.img");
		assertTrue(file.IsNewFile() && !file.HasFile());
		// 1 << 20 bytes make 2048 sectors.
		file.CreateFromEmpty(1 << 20);
		assertEquals(2048, file.SectorCount());
		byte[] data = new byte[3 * 512];
		new Random(1).nextBytes(data);
		// two of the sectors lie past the end, which makes the file longer
		assertEquals(DiskResult.Ok, file.WriteSectors(data, 2047, 3).DiskResult());
		assertEquals(2050, file.SectorCount());

		ExFatImageFile reopened = new ExFatImageFile(disk);
		// The uppercase name opens the same file written under lowercase.
		reopened.OpenOrCreateEmpty("CASE.IMG");
		assertEquals(2050, reopened.SectorCount());
		CopyBuffer read = reopened.ReadSectors(2047, 3, IOMode.DMA, 40000);
		assertEquals(DiskResult.Ok, read.Result().DiskResult());
		byte[] back = new byte[data.length];
		read.Get(back, 0);
		assertArrayEquals(data, back);
		CopyBufferManager.Instance().Free(read);
		// the file has one 32 MiB cluster: past it nothing can be read
		read = reopened.ReadSectors(65536, 1, IOMode.DMA, 40000);
		assertEquals(DiskResult.Timeout, read.Result().DiskResult());
		CopyBufferManager.Instance().Free(read);
		// Two 32 MiB clusters of the volume remain free.
		assertEquals(2L * 32 << 20, ExFatImageFile.GetExFatOnDisk(reopened).FileSystem().getFreeSpace());

		Path volume = __Dir.resolve("volume");
		// bs=1M with skip=1 drops the 2048-sector lead-in, leaving only the volume for the
		// read-only fsck.
		TestDisks.Run("dd", "if=" + image, "of=" + volume, "bs=1M", "skip=1", "conv=sparse", "status=none");
		TestDisks.Run("fsck.exfat", "-n", volume.toString());
	}

	@Test
	void RefusesForeignLayouts() throws Exception
	{
		// Each step below adds to the image and must change the refusal message.
		Path image = TestDisks.Image(__Dir, "foreign.img", 40960);
		assertEquals("Device has no partitions", Refusal(image));
		TestDisks.Entry(image, 0, 0, 0x83, 2048, 16384);
		assertEquals("No exFAT partition on disk", Refusal(image));
		TestDisks.Entry(image, 0, 0, 0x07, 2048, 16384);
		TestDisks.Format(image, 2048, 16384, "4K");
		assertEquals("Wrong cluster size. Please format disk using 65536 cluster size.", Refusal(image));
		TestDisks.Entry(image, 0, 1, 0x83, 20480, 8192);
		assertEquals("Device has more than one partition", Refusal(image));
	}

	/**
	 * Returns the message of the exception the ExFatImageFile constructor throws for this image.
	 */
	private static String Refusal(Path image)
	{
		return assertThrows(ExFATForeginFormatException.class, () -> new ExFatImageFile(TestDisks.Disk(image))).getMessage();
	}
}
