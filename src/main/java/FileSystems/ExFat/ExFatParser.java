package FileSystems.ExFat;

import DalmeTix.ATADisk;

import Common.AtolaLogger;

import FileSystems.ATADiskBlockDevice;
import FileSystems.FileSystem;
import FileSystems.IFileSystemParser;
import FileSystems.Partition;
import FileSystems.UnknownFileSystemParser;

import de.waldheinz.fs.exfat.ExFatFileSystem;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Opens the exFAT volume of a partition. The volume is read through the disk's block device with
 * the partition's start added to every offset.
 */
public class ExFatParser implements IFileSystemParser
{
	@Override
	public FileSystem Parse(ATADisk disk, Partition partition)
	{
		final long start = partition.RelativeStartingSector() * 512L;
		ATADiskBlockDevice volume = new ATADiskBlockDevice(disk)
		{
			@Override
			public void read(long devOffset, ByteBuffer byteBuffer) throws IOException
			{
				super.read(start + devOffset, byteBuffer);
			}

			@Override
			public void write(long devOffset, ByteBuffer byteBuffer) throws IOException
			{
				super.write(start + devOffset, byteBuffer);
			}
		};

		try
		{
			return new ExFat(new ExFatFileSystem(volume));
		}
		catch (IOException e)
		{
			// a volume that cannot be read counts as one of unknown kind
			AtolaLogger.WriteError(e);
			return new UnknownFileSystemParser().Parse(disk, partition);
		}
	}
}
