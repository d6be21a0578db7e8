/*
 * Serializes a segment file as just the bytes of its header.
 */
package talvodor.Encase;

public class SegmentFile
{
    private SegmentFileHeader __Header = new SegmentFileHeader();

    public byte[] Serialize()
    {
        return __Header.Serialize();
    }
}
