/*
 * Maps the library's integer return codes onto constants. ToEnum searches values() in order, so
 * any code not listed here, including a positive one, comes back as HS_UNKNOWN_ERROR.
 */
package Common.Regex;

/**
 * The library's return codes (hs_error_t).
 */
public enum HsResult
{
	HS_SUCCESS(0),
	HS_INVALID(-1),
	HS_NOMEM(-2),
	HS_SCAN_TERMINATED(-3),
	HS_COMIPLER_ERROR(-4),
	HS_DB_VERSION_ERROR(-5),
	HS_DB_PLATFORM_ERROR(-6),
	HS_DB_MODE_ERROR(-7),
	HS_BAD_ALIGN(-8),
	HS_BAD_ALLOC(-9),
	HS_SCRATCH_IN_USE(-10),
	HS_ARCH_ERROR(-11),
	HS_INSUFFICIENT_SPACE(-12),
	HS_UNKNOWN_ERROR(-13);

	private final int __Code;

	HsResult(int code)
	{
		__Code= code;
	}

	/* An unknown code maps to HS_UNKNOWN_ERROR. */
	public static HsResult ToEnum(int code)
	{
		for( HsResult r : values() )
			if( r.__Code== code )
				return r;
		return HS_UNKNOWN_ERROR;
	}
}
