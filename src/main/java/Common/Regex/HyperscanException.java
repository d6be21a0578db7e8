package Common.Regex;

/**
 * A failed compile, initialisation or scan; a compile failure carries the compiler's error.
 */
public class HyperscanException extends Exception
{
	private final HyperscanCompileError __Error;

	public HyperscanException(String message)
	{
		super(message);
		__Error= null;
	}

	public HyperscanException(HsResult result)
	{
		this(null, result);
	}

	public HyperscanException(HyperscanCompileError error, HsResult result)
	{
		super(error== null? String.valueOf(result): error.Message()+ " (expression "+ error.Expression()+ ")");
		__Error= error;
	}

	/* The compiler's error, or null. */
	public HyperscanCompileError Error()
	{
		return __Error;
	}
}
