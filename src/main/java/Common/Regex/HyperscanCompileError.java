package Common.Regex;

/**
 * The compiler's message and the index of the expression it refers to.
 */
public class HyperscanCompileError
{
	private final String __Message;
	private final int __Expression;

	public HyperscanCompileError(String message, int expression)
	{
		__Message= message;
		__Expression= expression;
	}

	public String Message()
	{
		return __Message;
	}

	public int Expression()
	{
		return __Expression;
	}
}
