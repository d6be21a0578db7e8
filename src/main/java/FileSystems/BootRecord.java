package FileSystems;

import DalmeTix.ATADisk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A master or extended boot record: the four 16-byte partition entries at offset 446 of a sector
 * that ends with the signature 55 AA. A sector without the signature holds no partitions.
 */
public class BootRecord
{
	private final long __LBA;
	private final Partition __Partition;
	private final long __DiskSectorCount;
	private final Partition[] __Partitions;

	/**
	 * @param partition the extended partition entry that pointed here, or null for the MBR
	 */
	public BootRecord(ByteBuffer sector, long lba, Partition partition, ATADisk disk)
	{
		__LBA = lba;
		__Partition = partition;
		__DiskSectorCount = disk.SectorCount();

		ByteBuffer b = sector.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		__Partitions = new Partition[b.getShort(510) == (short)0xAA55 ? 4 : 0];
		for (int i = 0; i < __Partitions.length; i++)
		{
			// system id at +4, start at +8 and sector count at +12, both unsigned 32-bit
			int entry = 446 + i * 16;
			__Partitions[i] = new Partition(this, b.get(entry + 4), b.getInt(entry + 8) & 0xFFFFFFFFL, b.getInt(entry + 12) & 0xFFFFFFFFL);
		}
	}

	public Partition[] Partitions()
	{
		return __Partitions;
	}

	public void SetOffsetToAllPartitions(long offset)
	{
		for (Partition partition : __Partitions)
		{
			partition.SetOffset(offset);
		}
	}

	long LBA()
	{
		return __LBA;
	}

	Partition Partition()
	{
		return __Partition;
	}

	long DiskSectorCount()
	{
		return __DiskSectorCount;
	}
}
