// Stand-in for the outside exFAT library (de.waldheinz.fs, exFAT part, in the changed copy the
// code was built against), which no registry serves. Written from the public exFAT specification:
// only the members this unit uses.

package de.waldheinz.fs.exfat;

import FileSystems.ExFat.ExFATNoFreeClustersException;
import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A file in the root directory. Its clusters are either contiguous from the first one (no FAT
 * chain) or linked in the FAT; a file grows contiguously while the next cluster is free and moves
 * to a FAT chain when it cannot.
 */
public class NodeFile implements FsFile
{
	private final ExFatFileSystem __Fs;
	private final NodeDirectory __Directory;
	final int __EntryIndex;
	final int __SecondaryCount;
	long __FirstCluster;
	long __Length;
	boolean __NoFatChain;
	private List<Long> __Chain;
	private boolean __Cached;

	NodeFile(ExFatFileSystem fs, NodeDirectory directory, int entryIndex, int secondaryCount, long firstCluster, long length, boolean noFatChain)
	{
		__Fs = fs;
		__Directory = directory;
		__EntryIndex = entryIndex;
		__SecondaryCount = secondaryCount;
		__FirstCluster = firstCluster;
		__Length = length;
		__NoFatChain = noFatChain;
	}

	@Override
	public long getLength()
	{
		return __Length;
	}

	@Override
	public boolean getIsCached()
	{
		return __Cached;
	}

	@Override
	public void setCached()
	{
		__Cached = true;
	}

	@Override
	public void readAllocatedChain() throws IOException
	{
		if (__NoFatChain)
		{
			__Chain = new ArrayList<Long>();
			for (long i = 0; i < (__Length + __Fs.bytesPerCluster() - 1) / __Fs.bytesPerCluster(); i++)
			{
				__Chain.add(__FirstCluster + i);
			}
		}
		else
		{
			__Chain = __Fs.chain(__FirstCluster);
		}
	}

	/**
	 * @throws ExFatCantGetClusterForOffsetException for bytes past the allocated clusters
	 */
	@Override
	public synchronized void read(long offset, ByteBuffer dest, int length) throws IOException
	{
		transfer(offset, dest, length, false);
	}

	/**
	 * @throws ExFATNoFreeClustersException when the file cannot grow as far as the write goes
	 */
	@Override
	public synchronized void write(long offset, ByteBuffer src, int length) throws IOException
	{
		if (offset + length > __Length)
		{
			resize(offset + length);
			__Directory.update(this);
		}

		transfer(offset, src, length, true);
	}

	/**
	 * Allocates clusters up to the given length, which becomes the file's length.
	 */
	void resize(long length) throws IOException
	{
		if (__Chain == null)
		{
			readAllocatedChain();
		}

		long clusters = (length + __Fs.bytesPerCluster() - 1) / __Fs.bytesPerCluster();
		if (clusters - __Chain.size() > __Fs.freeClusters())
		{
			throw new ExFATNoFreeClustersException("No free clusters for " + length + " bytes");
		}

		while (__Chain.size() < clusters)
		{
			long last = __Chain.isEmpty() ? 0 : __Chain.get(__Chain.size() - 1);
			long cluster = __Fs.allocate(last, clusters - __Chain.size());
			if (last == 0)
			{
				__FirstCluster = cluster;
				__NoFatChain = true;
			}
			else if (__NoFatChain && cluster != last + 1)
			{
				// not contiguous any more: the FAT links the clusters from now on
				for (int i = 1; i < __Chain.size(); i++)
				{
					__Fs.setFat(__Chain.get(i - 1), __Chain.get(i));
				}

				__NoFatChain = false;
			}

			if (!__NoFatChain)
			{
				__Fs.setFat(last, cluster);
				__Fs.setFat(cluster, 0xFFFFFFFFL);
			}

			__Chain.add(cluster);
		}

		__Length = length;
	}

	private void transfer(long offset, ByteBuffer buffer, int length, boolean write) throws IOException
	{
		if (__Chain == null)
		{
			readAllocatedChain();
		}

		long clusterSize = __Fs.bytesPerCluster();
		for (int done = 0; done < length; )
		{
			long at = offset + done;
			if (at / clusterSize >= __Chain.size())
			{
				throw new ExFatCantGetClusterForOffsetException("No cluster for offset " + at);
			}

			// up to the end of the cluster
			int count = (int)Math.min(length - done, clusterSize - at % clusterSize);
			__Fs.transfer(__Fs.position(__Chain, at), buffer.duplicate().clear().limit(done + count).position(done), write);
			done += count;
		}
	}
}
