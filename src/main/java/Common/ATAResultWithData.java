package Common;

import Common.Enums.ATAResult;

/**
 * The result of an ATA command: its outcome, an LBA it returned (the max address of READ NATIVE
 * MAX, or the first LBA of a scanned block together with SectorCount) and the bytes of a data-in
 * command.
 */
public class ATAResultWithData
{
	private final ATAResult __Result;
	private final long __LBA;
	private final long __SectorCount;
	private final byte[] __Data;

	public ATAResultWithData(ATAResult result, long lba)
	{
		this(result, lba, 0, null);
	}

	public ATAResultWithData(ATAResult result, long lba, long sectorCount, byte[] data)
	{
		__Result = result;
		__LBA = lba;
		__SectorCount = sectorCount;
		__Data = data;
	}

	public ATAResult Result()
	{
		return __Result;
	}

	public boolean IsOK()
	{
		return __Result == ATAResult.ataOk;
	}

	public boolean IsError()
	{
		return !IsOK();
	}

	public boolean IsTimeout()
	{
		return __Result == ATAResult.ataRDYTimeout || __Result == ATAResult.ataBSYTimeout;
	}

	public long LBA()
	{
		return __LBA;
	}

	public long SectorCount()
	{
		return __SectorCount;
	}

	public byte[] Data()
	{
		return __Data;
	}
}
