package MeltaNix.Workers;

import DalmeTix.ATADisk;
import DalmeTix.PortsSetting;

import Common.Buffers.CopyBufferManager;

import com.google.common.collect.ImmutableList;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The disk of a stand-in drive on port 0: an image of the given sectors, every byte fill, with
 * the given sidecar settings.
 */
final class TestDrive
{
	static ATADisk Disk(Path dir, int sectors, int fill, String sidecar) throws Exception
	{
		Files.write(dir.resolve("d.img"), Filled(sectors * 512, fill));
		Files.writeString(dir.resolve("d.img.drive"), sidecar);
		Files.writeString(dir.resolve("ports"), "controller.0=ahci\ncontroller.0.channel.0=d.img\n");
		CopyBufferManager.Instance().Configure(8, 0x200000, ImmutableList.of());
		return (ATADisk) PortsSetting.BringUp(dir.resolve("ports"))[0].Channels().get(0).Device();
	}

	static byte[] Filled(int size, int value)
	{
		byte[] data = new byte[size];
		Arrays.fill(data, (byte) value);
		return data;
	}

	/** Reads (data null: length bytes) or writes the image at lba. */
	static byte[] Image(Path dir, long lba, int length, byte[] data) throws Exception
	{
		try (RandomAccessFile image = new RandomAccessFile(dir.resolve("d.img").toFile(), "rw"))
		{
			image.seek(lba * 512);
			if (data != null)
			{
				image.write(data);
				return data;
			}
			byte[] read = new byte[length];
			image.readFully(read);
			return read;
		}
	}
}
