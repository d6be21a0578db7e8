package Common.Buffers;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A direct byte buffer (little-endian, as sector structures are) with the result of the I/O that
 * filled it and, for pooled buffers, its allocation state. Equality is identity: the manager finds
 * a pool entry with equals.
 */
public class CopyBuffer
{
	private final ByteBuffer __Buffer;
	private final String __AliasName;
	private final boolean __IsNative;
	private final int __ExternalIndex;

	private volatile CopyBufferState __State= CopyBufferState.Free;
	private Object __Owner;
	private int __AllocationCount;

	private int __Size;
	private DiskResultWithData __Result;
	private boolean __Compressed;

	private CopyBuffer(int size, String aliasName, boolean isNative, int externalIndex)
	{
		__Buffer= ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
		__Size= size;
		__AliasName= aliasName;
		__IsNative= isNative;
		__ExternalIndex= externalIndex;
	}

	/**
	 * A standalone buffer, never pooled.
	 */
	public CopyBuffer(int size)
	{
		this(size, null, false, -1);
	}

	/**
	 * A buffer of the common pool.
	 */
	public CopyBuffer(int size, String aliasName)
	{
		this(size, aliasName, false, -1);
	}

	/**
	 * A buffer of a port's native pool; externalIndex is its id on the driver side.
	 */
	public CopyBuffer(int size, String aliasName, int externalIndex)
	{
		this(size, aliasName, true, externalIndex);
	}

	/**
	 * A buffer without data that only reports a failed I/O.
	 */
	public CopyBuffer(DiskResult result)
	{
		__Buffer= null;
		__AliasName= null;
		__IsNative= false;
		__ExternalIndex= -1;
		__Result= DiskResultWithData.Create(result, 0);
	}

	/**
	 * Hands the buffer to owner for allocationCount Free calls; the buffer starts cleared and
	 * without a result.
	 */
	public void Allocate(int allocationCount, Object owner)
	{
		__Owner= owner;
		__AllocationCount= allocationCount;
		__Result= null;
		__Buffer.clear();
		__State= CopyBufferState.Allocated;
	}

	/**
	 * Releases one allocation; the buffer becomes Free when none is left.
	 */
	public void Free()
	{
		if( --__AllocationCount> 0 )
			return;
		__AllocationCount= 0;
		__Owner= null;
		__State= CopyBufferState.Free;
	}

	public CopyBufferState State()
	{
		return __State;
	}

	public boolean IsFree()
	{
		return __State== CopyBufferState.Free;
	}

	public Object Owner()
	{
		return __Owner;
	}

	public String AliasName()
	{
		return __AliasName;
	}

	public boolean IsNative()
	{
		return __IsNative;
	}

	public int ExternalIndex()
	{
		return __ExternalIndex;
	}

	public ByteBuffer Buffer()
	{
		return __Buffer;
	}

	/**
	 * The number of valid bytes in Buffer().
	 */
	public int Size()
	{
		return __Size;
	}

	public void SetSize(int size)
	{
		__Size= size;
	}

	public DiskResultWithData Result()
	{
		return __Result;
	}

	public DiskResult DiskResult()
	{
		return __Result== null? null: __Result.DiskResult();
	}

	public boolean IsErrorDiskResult()
	{
		return DiskResult()!= DiskResult.Ok;
	}

	public void SetResultAndSize(DiskResultWithData result, int size)
	{
		__Result= result;
		__Size= size;
	}

	public void Setup(DiskResultWithData result, int size)
	{
		SetResultAndSize(result, size);
	}

	public boolean IsByteBufferCompressed()
	{
		return __Compressed;
	}

	public void SetByteBufferCompressed(boolean compressed)
	{
		__Compressed= compressed;
	}

	/**
	 * Sets count bytes from offset to value.
	 */
	public void Fill(int offset, int count, byte value)
	{
		for( int i= offset; i< offset+ count; i++ )
			__Buffer.put(i, value);
	}

	/**
	 * Copies data to the start of the buffer; the size becomes its length.
	 */
	public void FillBuffer(byte[] data)
	{
		__Buffer.put(0, data);
		__Size= data.length;
	}

	/**
	 * Copies destination.length bytes starting at offset; the position does not move.
	 */
	public void Get(byte[] destination, int offset)
	{
		__Buffer.get(offset, destination);
	}

	@Override
	public String toString()
	{
		return String.format("CopyBuffer %s: %s, owner %s x%d, size %d, native %b (%d), compressed %b, result %s",
				__AliasName, __State, __Owner, __AllocationCount, __Size, __IsNative, __ExternalIndex, __Compressed,
				DiskResult());
	}
}
