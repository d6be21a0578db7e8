/*
 * Checks that ATADiskBlockDevice maps byte offsets onto whole-sector disk commands on an 8 MiB
 * image whose LBA 9000 is unreadable. Each read and write leaves its result in the disk's last
 * read or write result, and a failure throws IOException.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATADisk;

import Common.Enums.DiskResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ATADiskBlockDeviceTest
{
	@TempDir
	Path __Dir;

	@Test
	void ReadsAndWritesWholeSectorsAndRecordsResults() throws Exception
	{
		// 16384 sectors × 512 bytes = 8 MiB, the size getSize must report.
		Path image = TestDisks.Image(__Dir, "disk.img", 16384);
		Files.writeString(__Dir.resolve("disk.img.drive"), "unreadable=9000\n");
		ATADisk disk = TestDisks.Disk(image);
		ATADiskBlockDevice device = new ATADiskBlockDevice(disk);
		assertEquals(8 << 20, device.getSize());

		// 3 MiB go in two commands, the second 4096 sectors on
		byte[] data = new byte[3 << 20];
		// A fixed seed keeps the data the same on every run.
		new Random(2).nextBytes(data);
		// Byte offset 7 × 512 is LBA 7; 3 MiB is 6144 sectors.
		device.write(7 * 512, ByteBuffer.wrap(data));
		assertEquals(DiskResult.Ok, disk.LastWriteResult().DiskResult());
		ByteBuffer sector = ByteBuffer.allocate(512);
		// LBA 7 + 4096 is the first sector of the second command, which holds bytes 4096 × 512 to
		// 4097 × 512 of the data.
		device.read((7 + 4096) * 512, sector);
		assertEquals(DiskResult.Ok, disk.LastReadResult().DiskResult());
		assertArrayEquals(Arrays.copyOfRange(data, 4096 * 512, 4097 * 512), sector.array());
		ByteBuffer all = ByteBuffer.allocate(data.length);
		device.read(7 * 512, all);
		assertArrayEquals(data, all.array());

		// failures throw, so no one takes the unfilled buffer for data
		assertThrows(IOException.class, () -> device.read(9000 * 512, sector));
		assertEquals(DiskResult.Error, disk.LastReadResult().DiskResult());
		// Byte offset 16384 × 512 is LBA 16384, one past the last sector 16383.
		assertThrows(IOException.class, () -> device.write(16384 * 512, sector));
		assertEquals(DiskResult.Error, disk.LastWriteResult().DiskResult());
	}
}
