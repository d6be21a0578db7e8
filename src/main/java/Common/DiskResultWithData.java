package Common;

import Common.Enums.DiskResult;

/**
 * The result of one disk I/O: its outcome, the number of sectors it covered (IntegerSubresult),
 * the LBA it belongs to (LongResult), the ATA status and error registers, the operation time and,
 * for data-in commands, the returned bytes.
 */
public class DiskResultWithData
{
	private final DiskResult __DiskResult;
	private final int __IntegerSubresult;
	/** Raw return code of the driver call (e.g. 2 = timeout); kept with the result. */
	private final int __CommandResult;
	private final byte[] __Data;
	private long __LongResult;
	private byte __StatusRegister;
	private byte __ErrorRegister;
	private int __OperationTime;

	public DiskResultWithData(DiskResult result, int integerSubresult, int commandResult, int operationTime)
	{
		this(result, integerSubresult, commandResult, operationTime, null);
	}

	/**
	 * Wraps the first length bytes of data returned by a data-in command.
	 */
	public DiskResultWithData(DiskResult result, byte[] data, int length)
	{
		this(result, length, 0, 0, data);
	}

	/**
	 * A transfer of lbCount sectors at lba that took timeMicros microseconds; the operation time
	 * is kept in whole milliseconds.
	 */
	public DiskResultWithData(DiskResult result, int transferSize, long lba, int lbCount, long timeMicros)
	{
		this(result, lbCount, 0, (int) Math.round(timeMicros / 1000.0), null);
		__LongResult = lba;
	}

	/**
	 * An exception during the I/O makes a failed result.
	 */
	public DiskResultWithData(Throwable error)
	{
		this(DiskResult.Error, 0, 0, 0, null);
	}

	private DiskResultWithData(DiskResult result, int integerSubresult, int commandResult, int operationTime, byte[] data)
	{
		__DiskResult = result;
		__IntegerSubresult = integerSubresult;
		__CommandResult = commandResult;
		__OperationTime = operationTime;
		__Data = data;
	}

	public static DiskResultWithData Create(DiskResult result, int integerSubresult)
	{
		return new DiskResultWithData(result, integerSubresult, 0, 0);
	}

	/**
	 * The placeholder held before an I/O completes; it counts as failed until replaced.
	 */
	public static DiskResultWithData CreateEmpty()
	{
		return Create(DiskResult.Error, 0);
	}

	public DiskResult DiskResult()
	{
		return __DiskResult;
	}

	public int IntegerSubresult()
	{
		return __IntegerSubresult;
	}

	public long LongResult()
	{
		return __LongResult;
	}

	public void SetLongResult(long value)
	{
		__LongResult = value;
	}

	public void SetStatus(byte status, byte error)
	{
		__StatusRegister = status;
		__ErrorRegister = error;
	}

	public byte StatusRegister()
	{
		return __StatusRegister;
	}

	public byte ErrorRegister()
	{
		return __ErrorRegister;
	}

	public void SetOperationTime(int milliseconds)
	{
		__OperationTime = milliseconds;
	}

	/** The returned bytes (IntegerSubresult of them are valid), or null. */
	byte[] Data()
	{
		return __Data;
	}
}
