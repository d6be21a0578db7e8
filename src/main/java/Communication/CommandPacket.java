package Communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One command between the unit and the remote side: a short name (e.g. "SLD") and its typed
 * arguments. On the wire it is the 4-byte length of the rest, then the name and each argument
 * with its type (see BinaryDataFormatter); a reply carries the name of its call.
 */
public class CommandPacket
{
    private final String __Name;
    private final Object[] __Args;

    public CommandPacket(String name, Object... args)
    {
        __Name = name;
        __Args = args;
    }

    public String Name()
    {
        return __Name;
    }

    /**
     * The arguments as given; a received packet holds a CopyBuffer's data as byte[].
     */
    public Object[] Args()
    {
        return __Args;
    }

    public void Write(OutputStream out) throws IOException
    {
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(formatter.SerializeWithType(__Name));
        for (Object arg : __Args)
        {
            body.write(formatter.SerializeWithType(arg));
        }
        out.write(formatter.Serialize(body.toByteArray()));
        out.flush();
    }

    /**
     * Reads the next packet, or returns null when the stream has ended.
     */
    public static CommandPacket Read(InputStream in) throws IOException
    {
        byte[] length = in.readNBytes(4);
        if (length.length < 4) return null;
        byte[] body = in.readNBytes(ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt());
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        String name = (String) formatter.DeserializeWithType(b);
        List<Object> args = new ArrayList<>();
        while (b.hasRemaining())
        {
            args.add(formatter.DeserializeWithType(b));
        }
        return new CommandPacket(name, args.toArray());
    }
}
