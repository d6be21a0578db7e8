package Common.Enums;

/**
 * Outcome of one disk I/O. The ordinal goes on the wire to the remote side and is read back by
 * ordinal, so the order is fixed.
 */
public enum DiskResult
{
	Ok,
	Error,
	Timeout,
	Aborted
}
