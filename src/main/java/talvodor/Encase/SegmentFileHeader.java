package talvodor.Encase;

import Common.ByteArrayList;

import Communication.BinaryDataFormatter;

/**
 * The 13-byte header that opens an E01 (EWF) segment file: the signature, a start-of-fields
 * byte, the segment number (from 1) and an end-of-fields word.
 */
class SegmentFileHeader
{
    private static final int LENGTH = 13;

    private static final byte[] SIGNATURE = { 'E', 'V', 'F', 0x09, 0x0d, 0x0a, (byte) 0xff, 0x00 };

    private short __SegmentNumber = 1;

    byte[] Serialize()
    {
        ByteArrayList b = new ByteArrayList(LENGTH, true);
        b.Add(SIGNATURE);
        b.Add(new byte[] { 0x01 });
        b.Add(new BinaryDataFormatter().Serialize(Short.valueOf(__SegmentNumber)));
        b.Add(new byte[2]);
        return b.ToArray();
    }
}
