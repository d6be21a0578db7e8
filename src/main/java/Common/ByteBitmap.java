package Common;

/**
 * Up to 8 flags kept in the bits of one byte; bit i belongs to entry i.
 */
public class ByteBitmap
{
	private byte __Map;
	private final int __Size;

	public ByteBitmap(byte map, int size)
	{
		__Map = map;
		__Size = size;
	}

	/** All bits clear. */
	public ByteBitmap(int size)
	{
		this((byte) 0, size);
	}

	public boolean GetBit(int index)
	{
		return (__Map & (1 << index)) != 0;
	}

	public void SetBit(int index, boolean value)
	{
		__Map = (byte) (value ? __Map | (1 << index) : __Map & ~(1 << index));
	}

	public byte GetMap()
	{
		return __Map;
	}

	public int GetSize()
	{
		return __Size;
	}
}
