package Common.Regex;

/**
 * What Native.HyperscanCompile gives back: the result code, the error on failure, the database
 * handle on success.
 */
public class HyperscanCompileResult
{
	private final int __Result;
	private final HyperscanCompileError __Error;
	private final long __Db;

	public HyperscanCompileResult(int result, HyperscanCompileError error, long db)
	{
		__Result= result;
		__Error= error;
		__Db= db;
	}

	public int Result()
	{
		return __Result;
	}

	public HyperscanCompileError Error()
	{
		return __Error;
	}

	public long Db()
	{
		return __Db;
	}
}
