// Stand-in for the outside exFAT library (de.waldheinz.fs, in the changed copy the code was built
// against), which no registry serves: only the members this unit uses.

package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file of a file system. Reads and writes move length bytes between the file and the start of
 * the buffer (its position is not used).
 */
public interface FsFile
{
	long getLength();

	void read(long offset, ByteBuffer dest, int length) throws IOException;

	/**
	 * Writing past the end makes the file longer.
	 */
	void write(long offset, ByteBuffer src, int length) throws IOException;

	boolean getIsCached();

	void setCached();

	/**
	 * Reads the file's cluster chain again.
	 */
	void readAllocatedChain() throws IOException;
}
