package Common;

/**
 * A holder that anonymous classes can change through a final reference.
 */
public class Ref<T>
{
	private T __Value;

	public Ref(T value)
	{
		__Value = value;
	}

	public T Get()
	{
		return __Value;
	}

	public void Set(T value)
	{
		__Value = value;
	}
}
