package FileSystems;

/**
 * One entry of a partition table. The start is kept as the table holds it: entries of an extended
 * boot record count from that record (logical partitions) or from the outermost extended
 * partition (the link to the next record), so the accessors add the matching base.
 */
public class Partition
{
	private final BootRecord __BootRecord;
	private final byte __SystemId;
	private final long __StartingSector;
	private final long __SectorCount;
	private long __Offset;

	/**
	 * @param bootRecord the boot record holding the entry, or null for an entry taken from a GPT
	 */
	public Partition(BootRecord bootRecord, byte systemId, long startingSector, long sectorCount)
	{
		__BootRecord = bootRecord;
		__SystemId = systemId;
		__StartingSector = startingSector;
		__SectorCount = sectorCount;
	}

	public byte SystemId()
	{
		return __SystemId;
	}

	public long SectorCount()
	{
		return __SectorCount;
	}

	/**
	 * The start plus the offset set on the boot record: absolute for MBR entries and for links
	 * to the next extended boot record.
	 */
	public long StartingSector()
	{
		return __StartingSector + __Offset;
	}

	/**
	 * The start counted from the boot record holding the entry, which is where the data of a
	 * primary or logical partition begins (an absolute sector).
	 */
	public long RelativeStartingSector()
	{
		return __StartingSector + (__BootRecord == null ? 0 : __BootRecord.LBA());
	}

	/**
	 * Start of the outermost extended partition, the base of every link in its chain.
	 */
	public long AbsoluteSectorOfDosExtendedParentPartition()
	{
		Partition parent = (__BootRecord == null ? null : __BootRecord.Partition());
		return parent == null ? StartingSector() : parent.AbsoluteSectorOfDosExtendedParentPartition();
	}

	/**
	 * A used entry must start after its boot record and end on the disk.
	 */
	public boolean IsValid()
	{
		return __SystemId != 0 && __StartingSector > 0
			&& (__BootRecord == null || RelativeStartingSector() + __SectorCount <= __BootRecord.DiskSectorCount());
	}

	void SetOffset(long offset)
	{
		__Offset = offset;
	}
}
