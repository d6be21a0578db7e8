package FileSystems;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;

/**
 * Reads the file system of one partition.
 */
public interface IFileSystemParser
{
	/**
	 * @return the file system, or null when the partition holds none
	 */
	FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException;
}
