// Stand-in for the outside exFAT library (de.waldheinz.fs, exFAT part, in the changed copy the
// code was built against), which no registry serves. Written from the public exFAT specification:
// only the members this unit uses.

package de.waldheinz.fs.exfat;

import de.waldheinz.fs.BlockDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * An exFAT volume on a block device: boot sector, FAT (the first one), allocation bitmap and root
 * directory. Clusters are numbered from 2; bit n-2 of the bitmap marks cluster n as used.
 */
public class ExFatFileSystem
{
	private final BlockDevice __Device;
	private final BootSector __BootSector;
	private final NodeDirectory __Root;
	private List<Long> __BitmapChain;
	private byte[] __Bitmap;
	private long __FreeClusters;

	public ExFatFileSystem(BlockDevice device) throws IOException
	{
		__Device = device;
		__BootSector = new BootSector(read(0, 512));
		// the root directory holds the allocation bitmap's entry, which loads it
		__Root = new NodeDirectory(this, chain(__BootSector.__RootCluster));
		if (__Bitmap == null)
		{
			throw new IOException("The exFAT volume has no allocation bitmap");
		}
	}

	public BootSector getBootSector()
	{
		return __BootSector;
	}

	public NodeDirectory getRoot()
	{
		return __Root;
	}

	/**
	 * Bytes in free clusters.
	 */
	public long getFreeSpace()
	{
		return __FreeClusters * __BootSector.__BytesPerCluster;
	}

	long freeClusters()
	{
		return __FreeClusters;
	}

	void transfer(long position, ByteBuffer buffer, boolean write) throws IOException
	{
		if (write)
		{
			__Device.write(position, buffer);
		}
		else
		{
			__Device.read(position, buffer);
		}
	}

	/** Reads whole sectors. */
	byte[] read(long position, int length) throws IOException
	{
		byte[] data = new byte[length];
		transfer(position, ByteBuffer.wrap(data), false);
		return data;
	}

	/** Writes bytes anywhere, reading and writing the sectors that hold them. */
	void update(long position, byte[] data) throws IOException
	{
		long start = position - position % 512;
		byte[] sectors = read(start, (int)((position + data.length - start + 511) / 512 * 512));
		System.arraycopy(data, 0, sectors, (int)(position - start), data.length);
		transfer(start, ByteBuffer.wrap(sectors), true);
	}

	long bytesPerCluster()
	{
		return __BootSector.__BytesPerCluster;
	}

	/** Volume offset of a byte inside a chain of clusters. */
	long position(List<Long> chain, long offset)
	{
		long cluster = chain.get((int)(offset / bytesPerCluster()));
		return __BootSector.__ClusterHeapOffset + (cluster - 2) * bytesPerCluster() + offset % bytesPerCluster();
	}

	long fat(long cluster) throws IOException
	{
		long position = __BootSector.__FatOffset + cluster * 4;
		return ByteBuffer.wrap(read(position - position % 512, 512)).order(ByteOrder.LITTLE_ENDIAN).getInt((int)(position % 512)) & 0xFFFFFFFFL;
	}

	void setFat(long cluster, long next) throws IOException
	{
		update(__BootSector.__FatOffset + cluster * 4, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int)next).array());
	}

	/** The clusters linked in the FAT from the given one up to the end-of-chain mark. */
	List<Long> chain(long cluster) throws IOException
	{
		List<Long> chain = new ArrayList<Long>();
		while (cluster >= 2 && cluster < __BootSector.__ClusterCount + 2 && chain.size() < __BootSector.__ClusterCount)
		{
			chain.add(cluster);
			cluster = fat(cluster);
		}

		return chain;
	}

	void loadBitmap(long cluster, long length) throws IOException
	{
		__BitmapChain = chain(cluster);
		__Bitmap = new byte[(int)((length + 511) / 512 * 512)];
		for (int at = 0; at < __Bitmap.length; at += 512)
		{
			System.arraycopy(read(position(__BitmapChain, at), 512), 0, __Bitmap, at, 512);
		}

		for (long c = 2; c < __BootSector.__ClusterCount + 2; c++)
		{
			__FreeClusters += isFree(c) ? 1 : 0;
		}
	}

	boolean isFree(long cluster)
	{
		long bit = cluster - 2;
		return bit >= 0 && bit < __BootSector.__ClusterCount && (__Bitmap[(int)(bit >> 3)] >> (bit & 7) & 1) == 0;
	}

	/**
	 * Marks a free cluster used and returns it: the one after the given cluster if free, else the
	 * first of a free run of the given length, else the first free one. A free cluster must exist.
	 */
	long allocate(long after, long run) throws IOException
	{
		long cluster = (after != 0 && isFree(after + 1)) ? after + 1 : freeRun(run);
		cluster = (cluster < 0 ? freeRun(1) : cluster);

		int at = (int)((cluster - 2) >> 3);
		__Bitmap[at] |= (byte)(1 << ((cluster - 2) & 7));
		__FreeClusters--;
		at -= at % 512;
		transfer(position(__BitmapChain, at), ByteBuffer.wrap(__Bitmap, at, 512).slice(), true);
		return cluster;
	}

	private long freeRun(long run)
	{
		for (long c = 2, free = 0; c < __BootSector.__ClusterCount + 2; c++)
		{
			free = (isFree(c) ? free + 1 : 0);
			if (free == run)
			{
				return c - run + 1;
			}
		}

		return -1;
	}
}
