package FileSystems;

import DalmeTix.ATADisk;

/**
 * For a partition entry that is not valid: no sector is read and no file system is found.
 */
public class InvalidPartitionParser implements IFileSystemParser
{
	@Override
	public FileSystem Parse(ATADisk disk, Partition partition)
	{
		return null;
	}
}
