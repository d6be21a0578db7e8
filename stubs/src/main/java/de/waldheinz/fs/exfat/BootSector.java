// Stand-in for the outside exFAT library (de.waldheinz.fs, exFAT part, in the changed copy the
// code was built against), which no registry serves. Written from the public exFAT specification:
// only the members this unit uses.

package de.waldheinz.fs.exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The main boot sector of an exFAT volume. Offsets are bytes from the start of the volume.
 */
public class BootSector
{
	final long __FatOffset;
	final long __ClusterHeapOffset;
	final long __ClusterCount;
	final long __RootCluster;
	final long __BytesPerCluster;

	BootSector(byte[] sector) throws IOException
	{
		ByteBuffer b = ByteBuffer.wrap(sector).order(ByteOrder.LITTLE_ENDIAN);
		if (!new String(sector, 3, 8, StandardCharsets.US_ASCII).equals("EXFAT   ") || b.getShort(510) != (short)0xAA55)
		{
			throw new IOException("Not an exFAT boot sector");
		}

		int sectorShift = b.get(108);
		__FatOffset = (b.getInt(80) & 0xFFFFFFFFL) << sectorShift;
		__ClusterHeapOffset = (b.getInt(88) & 0xFFFFFFFFL) << sectorShift;
		__ClusterCount = b.getInt(92) & 0xFFFFFFFFL;
		__RootCluster = b.getInt(96) & 0xFFFFFFFFL;
		__BytesPerCluster = 1L << (sectorShift + b.get(109));
	}

	public long getBytesPerCluster()
	{
		return __BytesPerCluster;
	}
}
