package Common;

/**
 * A block together with the bytes to write to it.
 */
public class BlockWithData extends Block
{
	private final byte[] __Data;

	public BlockWithData(long lba, long count, byte[] data)
	{
		super(lba, count);
		__Data = data;
	}

	public byte[] GetData()
	{
		return __Data;
	}
}
