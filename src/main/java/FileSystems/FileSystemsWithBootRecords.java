package FileSystems;

/**
 * What DiskAnalyzer found: the file systems and the boot records read on the way.
 */
public class FileSystemsWithBootRecords
{
	private final FileSystem[] __FileSystems;
	private final BootRecord[] __BootRecords;

	public FileSystemsWithBootRecords(FileSystem[] fileSystems, BootRecord[] bootRecords)
	{
		__FileSystems = fileSystems;
		__BootRecords = bootRecords;
	}

	public FileSystem[] FileSystems()
	{
		return __FileSystems;
	}
}
