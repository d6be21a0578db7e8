package Common;

/**
 * Two values that can be read and replaced in place.
 */
public class Pair<A, B>
{
	private A __First;
	private B __Second;

	public Pair(A first, B second)
	{
		__First = first;
		__Second = second;
	}

	public A GetFirst()
	{
		return __First;
	}

	public B GetSecond()
	{
		return __Second;
	}

	public void SetFirst(A first)
	{
		__First = first;
	}

	public void SetSecond(B second)
	{
		__Second = second;
	}
}
