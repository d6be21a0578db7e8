// Stand-in for the outside exFAT library (de.waldheinz.fs, exFAT part, in the changed copy the
// code was built against), which no registry serves. Written from the public exFAT specification:
// only the members this unit uses.

package de.waldheinz.fs.exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root directory: 32-byte entries in a cluster chain up to the first entry of type 0. A file
 * is an entry set: the file entry (85h), the stream extension (C0h) with the first cluster and
 * length, and name entries (C1h) of 15 UTF-16 characters each. Names match ignoring case.
 */
public class NodeDirectory
{
	private final ExFatFileSystem __Fs;
	private final List<Long> __Chain;
	private final Map<String, NodeEntry> __Entries = new HashMap<String, NodeEntry>();
	/** Index of the first unused entry after the used ones. */
	private int __End;
	private long __SectorPosition = -1;
	private byte[] __Sector;

	NodeDirectory(ExFatFileSystem fs, List<Long> chain) throws IOException
	{
		__Fs = fs;
		__Chain = chain;
		for (__End = 0; __End < capacity(); __End++)
		{
			byte[] entry = entry(__End);
			ByteBuffer e = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
			int type = entry[0] & 0xFF;
			if (type == 0)
			{
				break;
			}
			else if (type == 0x81 && (entry[1] & 1) == 0)
			{
				__Fs.loadBitmap(e.getInt(20) & 0xFFFFFFFFL, e.getLong(24));
			}
			else if (type == 0x85)
			{
				ByteBuffer stream = ByteBuffer.wrap(entry(__End + 1)).order(ByteOrder.LITTLE_ENDIAN);
				char[] name = new char[stream.get(3) & 0xFF];
				for (int c = 0; c < name.length; c++)
				{
					name[c] = ByteBuffer.wrap(entry(__End + 2 + c / 15)).order(ByteOrder.LITTLE_ENDIAN).getChar(2 + c % 15 * 2);
				}

				// directories (attribute 10h) are not opened
				if ((entry[4] & 0x10) == 0)
				{
					NodeFile file = new NodeFile(__Fs, this, __End, entry[1] & 0xFF, stream.getInt(20) & 0xFFFFFFFFL, stream.getLong(24), (stream.get(1) & 2) != 0);
					__Entries.put(upcase(new String(name)), new NodeEntry(file));
				}

				__End += entry[1] & 0xFF;
			}
		}
	}

	public boolean hasEntry(String name)
	{
		return __Entries.containsKey(upcase(name));
	}

	public NodeEntry getEntry(String name)
	{
		return __Entries.get(upcase(name));
	}

	/**
	 * Adds a file of the given length, its clusters taken contiguously where the volume allows.
	 */
	public void addFile(String name, long length) throws IOException
	{
		int names = (name.length() + 14) / 15;
		if (name.isEmpty() || name.length() > 255 || __End + 2 + names > capacity())
		{
			throw new IOException("Cannot add " + name + " to the root directory");
		}

		NodeFile file = new NodeFile(__Fs, this, __End, 1 + names, 0, 0, false);
		file.resize(length);

		byte[] set = new byte[(2 + names) * 32];
		ByteBuffer b = ByteBuffer.wrap(set).order(ByteOrder.LITTLE_ENDIAN);
		LocalDateTime t = LocalDateTime.now();
		int time = (t.getYear() - 1980) << 25 | t.getMonthValue() << 21 | t.getDayOfMonth() << 16
			| t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() / 2;
		b.put(0, (byte)0x85).put(1, (byte)(1 + names)).put(4, (byte)0x20).putInt(8, time).putInt(12, time).putInt(16, time);
		b.put(32, (byte)0xC0).put(35, (byte)name.length());

		// the name hash runs over the up-cased name, low byte first
		int hash = 0;
		for (char c : upcase(name).toCharArray())
		{
			hash = ((hash & 1) << 15) + (hash >> 1) + (c & 0xFF) & 0xFFFF;
			hash = ((hash & 1) << 15) + (hash >> 1) + (c >> 8) & 0xFFFF;
		}

		b.putShort(36, (short)hash);
		for (int c = 0; c < name.length(); c++)
		{
			b.put(64 + c / 15 * 32, (byte)0xC1).putChar(64 + c / 15 * 32 + 2 + c % 15 * 2, name.charAt(c));
		}

		write(file, set);
		__Entries.put(upcase(name), new NodeEntry(file));
		__End += set.length / 32;
	}

	/**
	 * Writes the file's first cluster, flags and length into its stream extension.
	 */
	void update(NodeFile file) throws IOException
	{
		byte[] set = new byte[(file.__SecondaryCount + 1) * 32];
		for (int i = 0; i < set.length / 32; i++)
		{
			System.arraycopy(entry(file.__EntryIndex + i), 0, set, i * 32, 32);
		}

		write(file, set);
	}

	private void write(NodeFile file, byte[] set) throws IOException
	{
		// allocation possible (bit 0), no FAT chain (bit 1); valid data length is the length
		ByteBuffer b = ByteBuffer.wrap(set).order(ByteOrder.LITTLE_ENDIAN);
		b.put(33, (byte)(file.__NoFatChain ? 3 : 1)).putLong(40, file.__Length).putInt(52, (int)file.__FirstCluster).putLong(56, file.__Length);

		// the set checksum runs over every byte of the set but the checksum itself
		int sum = 0;
		for (int i = 0; i < set.length; i++)
		{
			sum = (i == 2 || i == 3) ? sum : ((sum & 1) << 15) + (sum >> 1) + (set[i] & 0xFF) & 0xFFFF;
		}

		b.putShort(2, (short)sum);
		for (int i = 0; i < set.length / 32; i++)
		{
			__Fs.update(__Fs.position(__Chain, (file.__EntryIndex + i) * 32L), Arrays.copyOfRange(set, i * 32, i * 32 + 32));
		}

		__SectorPosition = -1;
	}

	private int capacity()
	{
		return (int)Math.min(Integer.MAX_VALUE, __Chain.size() * __Fs.bytesPerCluster() / 32);
	}

	private byte[] entry(int index) throws IOException
	{
		long position = __Fs.position(__Chain, index * 32L);
		if (position - position % 512 != __SectorPosition)
		{
			__SectorPosition = position - position % 512;
			__Sector = __Fs.read(__SectorPosition, 512);
		}

		return Arrays.copyOfRange(__Sector, (int)(position % 512), (int)(position % 512) + 32);
	}

	private static String upcase(String name)
	{
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = Character.toUpperCase(chars[i]);
		}

		return new String(chars);
	}
}
