package Common.Enums;

/**
 * What FillEraser writes: a repeated pattern, random data, each sector's LBA number, or one of
 * the erase methods.
 */
public enum FillType
{
	Pattern,
	Random,
	LBANumber,
	SecurityErase,
	NIST,
	DoD,
	Gost
}
