package Common;

/**
 * The ATA status and error registers read together.
 */
public class ATAStatus
{
	private static final int BSY = 0x80;
	private static final int DRDY = 0x40;
	private static final int ERR = 0x01;

	private final byte __Status;
	private final byte __Error;
	/** The ERR bit of the status register. */
	public final boolean Error;

	protected ATAStatus(byte status, byte error)
	{
		__Status = status;
		__Error = error;
		Error = (status & ERR) != 0;
	}

	public static ATAStatus Create(byte status, byte error)
	{
		return new ATAStatus(status, error);
	}

	/** DRDY and DSC set, no error. */
	public static ATAStatus ReadyStatus()
	{
		return Create((byte) 0x50, (byte) 0x00);
	}

	/** DRDY, DSC and ERR set, with UNC (uncorrectable data) in the error register. */
	public static ATAStatus ErrorStatus()
	{
		return Create((byte) 0x51, (byte) 0x40);
	}

	/** DRDY set and BSY clear. */
	public boolean IsReady()
	{
		return (__Status & (BSY | DRDY)) == DRDY;
	}

	public byte StatusByte()
	{
		return __Status;
	}

	public byte ErrorByte()
	{
		return __Error;
	}
}
