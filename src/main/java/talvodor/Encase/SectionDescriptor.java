package talvodor.Encase;

import Common.ByteArrayList;

import Communication.BinaryDataFormatter;

import java.util.zip.Adler32;
import java.util.zip.Checksum;

/**
 * Contains access to information of one section
 */
public class SectionDescriptor 
{
    /**
     * Serialized size in bytes: type, next-section offset, section size, 40 bytes of padding and
     * the 4-byte checksum.
     */
    public static final int LENGTH = 76;

    protected byte[] __Type; //type of section Header, Data, etc.
    protected long __NextSectionOffset; //offset of next section from start of segment file
    protected long __SectionSize;
    protected byte[] __Padding = new byte[40];
    protected byte[] __AdlerCRC = new byte[4]; //Adler-32 of the serialized descriptor without this field

    public SectionDescriptor(byte[] type)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }

        __Type = type;
    }

    private ByteArrayList SerializeWithoutCrc(BinaryDataFormatter formatter)
    {
        ByteArrayList b = new ByteArrayList(LENGTH, true);
        b.Add(__Type);
        b.Add(formatter.Serialize(Long.valueOf(__NextSectionOffset)));
        b.Add(formatter.Serialize(Long.valueOf(__SectionSize)));
        b.Add(__Padding);
        return b;
    }

    /**
     * Must be called after the type, offset, size and padding are final; the stored checksum is
     * not updated by later changes.
     */
    void CalculateCrc()
    {
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        ByteArrayList byteList = SerializeWithoutCrc(formatter);

        Checksum checksum = new Adler32();
        checksum.update(byteList.ToArray(), 0, byteList.Size());
        // Adler32 value fits in 32 bits, so the int cast keeps all bits for serializing.
        int crc = (int)checksum.getValue();

        __AdlerCRC = formatter.Serialize(crc);
    }

    byte[] Serialize()
    {
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        ByteArrayList b = SerializeWithoutCrc(formatter);
        b.Add(__AdlerCRC);
        return b.ToArray();
    }

    public byte[] AdlerCRC()
    {
        return __AdlerCRC;
    }

    public long NextSectionOffset()
    {
        return __NextSectionOffset;
    }

    /**
     * Sets The offset of the next section in the segment file
     * @param value offset in bytes measured from the start of the segment file
     */
    public void SetNextSectionOffset(long value)
    {
        __NextSectionOffset = value;
    }
}
