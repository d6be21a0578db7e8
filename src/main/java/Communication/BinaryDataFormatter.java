package Communication;

import Common.Block;
import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Turns values into little-endian bytes and back (the byte order of the E01 format and of the
 * packets to the remote side).
 */
public class BinaryDataFormatter
{
    /**
     * The value types a packet carries; a typed value goes out as its index here, then its bytes.
     * A CopyBuffer goes out as the byte[] of its valid data.
     */
    private static final Class<?>[] TYPES = { Boolean.class, Byte.class, Short.class, Integer.class, Long.class,
            String.class, byte[].class, Block.class };

    private static ByteBuffer Allocate(int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] Data(CopyBuffer buffer)
    {
        byte[] data = new byte[buffer.Size()];
        if (data.length > 0) buffer.Get(data, 0);
        return data;
    }

    /**
     * The bare bytes of a value, e.g. 8 for a Long and 4 for an int; a String or byte[] is
     * preceded by its 4-byte length.
     */
    public byte[] Serialize(Object value)
    {
        if (value instanceof Boolean) return new byte[] { (byte) ((Boolean) value ? 1 : 0) };
        if (value instanceof Byte) return new byte[] { (Byte) value };
        if (value instanceof Short) return Allocate(2).putShort((Short) value).array();
        if (value instanceof Integer) return Allocate(4).putInt((Integer) value).array();
        if (value instanceof Long) return Allocate(8).putLong((Long) value).array();
        if (value instanceof Block) return Allocate(16).putLong(((Block) value).LBA()).putLong(((Block) value).Count()).array();
        byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                : value instanceof CopyBuffer ? Data((CopyBuffer) value) : (byte[]) value;
        return Allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
    }

    /**
     * The value's type index followed by its bytes.
     */
    public byte[] SerializeWithType(Object value)
    {
        Class<?> type = value instanceof CopyBuffer ? byte[].class : value.getClass();
        byte tag = 0;
        while (!TYPES[tag].equals(type)) tag++;
        byte[] bytes = Serialize(value);
        return Allocate(1 + bytes.length).put(tag).put(bytes).array();
    }

    /**
     * Reads one value written by SerializeWithType; the buffer must be little-endian.
     */
    public Object DeserializeWithType(ByteBuffer in)
    {
        byte tag = in.get();
        switch (tag)
        {
            case 0: return in.get() != 0;
            case 1: return in.get();
            case 2: return in.getShort();
            case 3: return in.getInt();
            case 4: return in.getLong();
            case 7: return new Block(in.getLong(), in.getLong());
            default:
                byte[] bytes = new byte[in.getInt()];
                in.get(bytes);
                return tag == 5 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
        }
    }
}
