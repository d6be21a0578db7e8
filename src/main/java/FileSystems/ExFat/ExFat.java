package FileSystems.ExFat;

import FileSystems.FileSystem;

import de.waldheinz.fs.exfat.ExFatFileSystem;
import de.waldheinz.fs.exfat.NodeDirectory;
import de.waldheinz.fs.exfat.NodeFile;

import java.io.IOException;

/**
 * An exFAT volume found on a partition.
 */
public class ExFat extends FileSystem
{
	private final ExFatFileSystem __FileSystem;

	public ExFat(ExFatFileSystem fileSystem)
	{
		__FileSystem = fileSystem;
	}

	public ExFatFileSystem FileSystem()
	{
		return __FileSystem;
	}

	public NodeDirectory Root()
	{
		return __FileSystem.getRoot();
	}

	/**
	 * Returns the file of that name in the root directory; a missing one is made with the given
	 * size first.
	 */
	public NodeFile GetOrCreateFile(String name, long size) throws IOException
	{
		if (!Root().hasEntry(name))
		{
			Root().addFile(name, size);
		}

		return (NodeFile)Root().getEntry(name).getFile();
	}
}
