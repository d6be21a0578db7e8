/*
 * Builds partitioned disk images and checks which file systems DiskAnalyzer finds on them. One
 * image has an MBR with an extended chain of two logical partitions, with the progress values
 * reported along the way. The other has a protective MBR and a GPT header and entries written by
 * hand. The last case makes the GPT entries read throw and checks that the exception reaches the
 * caller and which copy buffer stays allocated.
 */
package FileSystems;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

import FileSystems.ExFat.ExFat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskAnalyzerTest
{
	@TempDir
	Path __Dir;

	@Test
	void FindsPartitionsOfMbrWithExtendedChain() throws Exception
	{
		// 81920 sectors make a 40 MiB image.
		Path image = TestDisks.Image(__Dir, "mbr.img", 81920);
		// This type 0x0B partition is never formatted, so it is found but not as exFAT.
		TestDisks.Entry(image, 0, 0, 0x0B, 2048, 2048);
		// The extended partition covers 8192 to 81919, the end of the image.
		TestDisks.Entry(image, 0, 1, 0x05, 8192, 73728);
		// logical partitions count from their own boot record, links from the extended partition
		TestDisks.Entry(image, 8192, 0, 0x07, 2048, 16384);
		// The link 24576 counts from the extended start 8192, so the next boot record sits at
		// 32768, and its partition starts at 32768 + 2048 = 34816.
		TestDisks.Entry(image, 8192, 1, 0x05, 24576, 34816);
		TestDisks.Entry(image, 32768, 0, 0x07, 2048, 32768);
		TestDisks.Format(image, 10240, 16384, "4K");
		TestDisks.Format(image, 34816, 32768, "4K");

		List<Integer> progress = new ArrayList<Integer>();
		FileSystem[] found = DiskAnalyzer.Analyze(TestDisks.Disk(image), true, progress::add).FileSystems();

		// Three are found: the unformatted primary and the two logical exFAT volumes.
		assertEquals(3, found.length);
		assertFalse(found[0] instanceof ExFat);
		ExFat first = (ExFat)found[1];
		assertEquals(4096, first.FileSystem().getBootSector().getBytesPerCluster());
		long free = first.FileSystem().getFreeSpace();
		assertTrue(free > 4 << 20 && free < 8 << 20, "8 MiB volume: " + free);
		free = ((ExFat)found[2]).FileSystem().getFreeSpace();
		assertTrue(free > 12 << 20 && free < 16 << 20, "16 MiB volume: " + free);
		// 10 for each of the 12 entries of MBR and both extended boot records, up to 90
		assertEquals(List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 90, 90, 90), progress);
	}

	@Test
	void FindsExFatOfGptDisk() throws Exception
	{
		// A single 0xEE entry over the whole disk marks the MBR as protective for the GPT.
		Path image = TestDisks.Image(__Dir, "gpt.img", 40960);
		TestDisks.Entry(image, 0, 0, 0xEE, 1, 40959);
		ByteBuffer header = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).put("EFI PART".getBytes());
		// Header fields: its own LBA 1 at offset 24, the entries' start LBA 2 at offset 72, and
		// 128-byte entries at offset 84.
		TestDisks.Put(image, 512, header.putLong(24, 1).putLong(72, 2).putInt(84, 128).array());
		ByteBuffer entries = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).putLong(32, 2048).putLong(40, 4095);
		// Entry 0 spans 2048 to 4095 and entry 1 spans 8192 to 24575; only the second holds exFAT,
		// so one volume is found.
		TestDisks.Put(image, 1024, entries.putLong(128 + 32, 8192).putLong(128 + 40, 8192 + 16383).array());
		TestDisks.Format(image, 8192, 16384, "4K");

		FileSystem[] found = DiskAnalyzer.Analyze(TestDisks.Disk(image), true).FileSystems();

		assertEquals(1, found.length);
		long free = ((ExFat)found[0]).FileSystem().getFreeSpace();
		assertTrue(free > 4 << 20 && free < 8 << 20, "8 MiB volume: " + free);

		// Another read gets the header's freed buffer, then the entries read throws: that buffer
		// stays allocated.
		ATADisk disk = TestDisks.Disk(image);
		List<CopyBuffer> taken = new ArrayList<CopyBuffer>();
		// This subclass passes every read through except the one at LBA 2, where the entries lie.
		ATADisk failing = new AHCIDisk((AHCIChannel)disk.Channel(), disk.Location(), disk.IdentifyData())
		{
			@Override
			public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException
			{
				if (LBA == 2)
				{
					// The buffer is kept in taken so the test can check its state after the throw.
					taken.add(super.ReadSectors(1, 0, 1, mode, timeOut, useReadLong));
					throw new ATADeviceException("device error");
				}

				return super.ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, useReadLong);
			}
		};
		assertThrows(ATADeviceException.class, () -> DiskAnalyzer.Analyze(failing, true));
		assertFalse(taken.get(0).IsFree());
	}
}
