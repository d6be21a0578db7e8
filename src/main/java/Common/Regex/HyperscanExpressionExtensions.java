/*
 * Holds one expression's optional limits and never changes once built. Empty gives each expression
 * an instance with every field 0, so a caller without extensions can still pass an array whose
 * length matches the expression count.
 */
package Common.Regex;

/**
 * One expression's extended parameters (the library's hs_expr_ext); 0 leaves a parameter unset.
 */
public class HyperscanExpressionExtensions
{
	private final long __MinOffset;
	private final long __MaxOffset;
	private final long __MinLength;
	private final int __EditDistance;
	private final int __HammingDistance;

	public HyperscanExpressionExtensions(long minOffset, long maxOffset, long minLength, int editDistance, int hammingDistance)
	{
		__MinOffset= minOffset;
		__MaxOffset= maxOffset;
		__MinLength= minLength;
		__EditDistance= editDistance;
		__HammingDistance= hammingDistance;
	}

	/* count extensions with nothing set. */
	public static HyperscanExpressionExtensions[] Empty(int count)
	{
		final HyperscanExpressionExtensions[] result= new HyperscanExpressionExtensions[count];
		// Each slot gets its own instance. A count of 0 gives an empty array, and a negative count
		// throws NegativeArraySizeException.
		for( int i=0; i< count; i++ )
			result[i]= new HyperscanExpressionExtensions(0, 0, 0, 0, 0);
		return result;
	}

	public long MinOffset()
	{
		return __MinOffset;
	}

	public long MaxOffset()
	{
		return __MaxOffset;
	}

	public long MinLength()
	{
		return __MinLength;
	}

	public int EditDistance()
	{
		return __EditDistance;
	}

	public int HammingDistance()
	{
		return __HammingDistance;
	}
}
