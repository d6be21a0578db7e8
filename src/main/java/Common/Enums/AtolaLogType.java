package Common.Enums;

/**
 * Categories of AtolaLogger output that can be switched on and off one by one.
 */
public enum AtolaLogType
{
	Buffers,
	Hashes
}
