// Stand-in for the outside exFAT library (de.waldheinz.fs, exFAT part, in the changed copy the
// code was built against), which no registry serves. Written from the public exFAT specification:
// only the members this unit uses.

package de.waldheinz.fs.exfat;

import de.waldheinz.fs.FsFile;

/**
 * A file's entry in a directory.
 */
public class NodeEntry
{
	private final NodeFile __File;

	NodeEntry(NodeFile file)
	{
		__File = file;
	}

	public FsFile getFile()
	{
		return __File;
	}
}
