package Common.Enums;

/**
 * Outcome of a wait for the drive or of one ATA command.
 */
public enum ATAResult
{
	ataOk,
	/** The command completed with the ERR bit set. */
	ataError,
	/** The drive did not report DRDY in time. */
	ataRDYTimeout,
	/** The drive stayed busy (BSY) past the command timeout. */
	ataBSYTimeout,
	ataUserAborted
}
