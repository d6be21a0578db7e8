// Stand-in for the outside exFAT library (de.waldheinz.fs, in the changed copy the code was built
// against), which no registry serves: only the members this unit uses.

package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A device of fixed-size sectors that a file system is read from and written to. Offsets are
 * bytes; a transfer covers the buffer's remaining bytes.
 */
public interface BlockDevice
{
	long getSize() throws IOException;

	void read(long devOffset, ByteBuffer dest) throws IOException;

	void write(long devOffset, ByteBuffer src) throws ReadOnlyException, IOException, IllegalArgumentException;

	void flush() throws IOException;

	int getSectorSize() throws IOException;

	void close() throws IOException;

	boolean isClosed();

	boolean isReadOnly();
}
