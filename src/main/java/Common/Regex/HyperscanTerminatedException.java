package Common.Regex;

/**
 * A scan stopped because a callback asked it to; not an error of the library.
 */
public class HyperscanTerminatedException extends HyperscanException
{
	public HyperscanTerminatedException(String message)
	{
		super(message);
	}
}
