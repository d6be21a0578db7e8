package DalmeTix.SCSI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * What a SCSI device tells of itself: its standard INQUIRY data and its sector count (READ
 * CAPACITY), and the IDENTIFY DEVICE words a disk built on it shows.
 */
public class SCSIDeviceInfo
{
    private final byte[] __InquiryData;
    private final long __SectorCount;

    public SCSIDeviceInfo(byte[] inquiryData, long sectorCount)
    {
        __InquiryData = inquiryData;
        __SectorCount = sectorCount;
    }

    public byte[] InquiryData()
    {
        return __InquiryData;
    }

    /**
     * Model from the vendor and product (INQUIRY bytes 8-31), firmware from the revision (32-35),
     * the sector count in words 60-61 and, with LBA48 (word 83 bit 10), in words 100-103.
     */
    public byte[] IdentifyData()
    {
        ByteBuffer words = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        String vendor = new String(__InquiryData, 8, 8, StandardCharsets.US_ASCII).trim();
        Text(words, 23, 4, new String(__InquiryData, 32, 4, StandardCharsets.US_ASCII).trim());
        Text(words, 27, 20, vendor + " " + new String(__InquiryData, 16, 16, StandardCharsets.US_ASCII).trim());
        words.putShort(98, (short) 0x0200);
        words.putInt(120, (int) Math.min(__SectorCount, 0x0FFFFFFF));
        words.putShort(166, (short) 0x4400);
        words.putLong(200, __SectorCount);
        return words.array();
    }

    /** ATA text: two characters per word, the first in the high byte, padded with spaces. */
    private static void Text(ByteBuffer words, int firstWord, int count, String text)
    {
        String padded = String.format("%-" + 2 * count + "." + 2 * count + "s", text);
        for (int i = 0; i < 2 * count; i++)
            words.put(2 * firstWord + (i ^ 1), (byte) padded.charAt(i));
    }
}
