package Common;

import java.util.Arrays;

/**
 * Collects byte arrays one after another into one array.
 */
public class ByteArrayList
{
	private byte[] __Bytes;
	private int __Size;
	private final boolean __Resizable;

	/**
	 * Holds capacity bytes; a list that is not resizable refuses to grow beyond that.
	 */
	public ByteArrayList(int capacity, boolean resizable)
	{
		__Bytes = new byte[capacity];
		__Resizable = resizable;
	}

	public void Add(byte[] bytes)
	{
		if (__Size + bytes.length > __Bytes.length)
		{
			if (!__Resizable)
				throw new IllegalStateException("ByteArrayList is full: " + __Bytes.length + " bytes");
			__Bytes = Arrays.copyOf(__Bytes, Math.max(__Bytes.length * 2, __Size + bytes.length));
		}
		System.arraycopy(bytes, 0, __Bytes, __Size, bytes.length);
		__Size += bytes.length;
	}

	public int Size()
	{
		return __Size;
	}

	/** Exactly the bytes added so far. */
	public byte[] ToArray()
	{
		return Arrays.copyOf(__Bytes, __Size);
	}
}
