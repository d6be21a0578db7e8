package FileSystems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import DalmeTix.ATADisk;
import DalmeTix.PortsSetting;

import Common.Buffers.CopyBufferManager;

import com.google.common.collect.ImmutableList;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Lays out the image files of stand-in drives: partition tables, and exFAT volumes made by
 * mkfs.exfat (exfatprogs).
 */
public final class TestDisks
{
	public static Path Image(Path dir, String name, long sectors) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(dir.resolve(name).toFile(), "rw"))
		{
			file.setLength(sectors * 512);
		}

		return dir.resolve(name);
	}

	/** Partition entry index of the boot record at lba, which gets the 55 AA signature. */
	public static void Entry(Path image, long lba, int index, int type, long start, long count) throws Exception
	{
		ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(4, (byte)type).putInt(8, (int)start).putInt(12, (int)count);
		Put(image, lba * 512 + 446 + index * 16, entry.array());
		Put(image, lba * 512 + 510, new byte[] { 0x55, (byte)0xAA });
	}

	static void Put(Path image, long offset, byte[] data) throws Exception
	{
		try (FileChannel channel = FileChannel.open(image, StandardOpenOption.WRITE))
		{
			channel.write(ByteBuffer.wrap(data), offset);
		}
	}

	/** Makes sectors lba .. lba+count-1 of the image an exFAT volume. */
	public static void Format(Path image, long lba, long count, String clusterSize) throws Exception
	{
		Path volume = image.resolveSibling("volume");
		Files.deleteIfExists(volume);
		Run("mkfs.exfat", "-c", clusterSize, Image(image.getParent(), "volume", count).toString());
		Run("dd", "if=" + volume, "of=" + image, "bs=1M", "oflag=seek_bytes", "seek=" + lba * 512, "conv=sparse,notrunc", "status=none");
	}

	static void Run(String... command) throws Exception
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, process.waitFor(), String.join(" ", command));
	}

	/** The disk of a stand-in drive on the image, brought up from a ports setting. */
	public static ATADisk Disk(Path image) throws Exception
	{
		CopyBufferManager.Instance().Configure(4, 0x200000, ImmutableList.of());
		Path ports = image.resolveSibling("ports");
		Files.writeString(ports, "controller.0=ahci\ncontroller.0.channel.0=" + image.getFileName() + "\n");
		return (ATADisk)PortsSetting.BringUp(ports)[0].Channels().get(0).Device();
	}
}
