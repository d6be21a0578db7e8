package Hashing;

import Common.Helper;

/**
 * A saved native hash state (Bytes, which may be longer than the BytesCount its type reserves), to
 * be resumed into a hash object of the same type.
 */
public final class DigestState
{
    private final HashType __Type;
    private final byte[] __Bytes;
    private final long __BytesCount;

    public DigestState(final HashType type, final byte[] bytes, final int size)
    {
        __Type = type;
        __Bytes = bytes;
        __BytesCount = size;
    }

    public byte[] Bytes()
    {
        return __Bytes;
    }

    public long BytesCount()
    {
        return __BytesCount;
    }

    @Override
    public String toString()
    {
        return __Type + " " + Helper.ConvertBytesToHexString(__Bytes, false);
    }
}
