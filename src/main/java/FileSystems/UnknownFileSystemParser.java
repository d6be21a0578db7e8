package FileSystems;

import DalmeTix.ATADisk;

/**
 * For a partition whose file system is not read: it counts as a file system of unknown kind.
 */
public class UnknownFileSystemParser implements IFileSystemParser
{
	@Override
	public FileSystem Parse(ATADisk disk, Partition partition)
	{
		return new FileSystem();
	}
}
