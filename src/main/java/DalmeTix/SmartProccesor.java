package DalmeTix;

import Common.Result;

/**
 * Reads SMART attributes. The data sector holds 30 entries of 12 bytes from offset 2: id, flags
 * (2 bytes), value, worst, 6-byte raw value; the threshold sector has the same layout with the
 * threshold in the byte after the id. Results are in NumberResult; a missing attribute or a failed
 * command gives a false Result.
 */
public final class SmartProccesor
{
    private SmartProccesor()
    {
    }

    /** The SMART data sector in BytesResult. */
    public static Result SmartTable(ISmartSupportedDevice device)
    {
        byte[] data = device.ReadSmartData();
        return data == null ? new Result(false) : new Result(true).SetBytesResult(data);
    }

    public static Result SmartAttributeValue(ISmartSupportedDevice device, long attributeId)
    {
        return Attribute(device.ReadSmartData(), attributeId, 3, 1);
    }

    public static Result SmartAttributeWorst(ISmartSupportedDevice device, long attributeId)
    {
        return Attribute(device.ReadSmartData(), attributeId, 4, 1);
    }

    public static Result SmartAttributeRaw(ISmartSupportedDevice device, long attributeId)
    {
        return Attribute(device.ReadSmartData(), attributeId, 5, 6);
    }

    public static Result SmartAttributeThreshold(ISmartSupportedDevice device, long attributeId)
    {
        return Attribute(device.ReadSmartThresholds(), attributeId, 1, 1);
    }

    /**
     * The little-endian field of length bytes at offset within the entry of attributeId.
     */
    private static Result Attribute(byte[] sector, long attributeId, int offset, int length)
    {
        for (int entry = 2; sector != null && attributeId != 0 && entry + 12 <= 362; entry += 12)
        {
            if ((sector[entry] & 0xFF) != attributeId)
                continue;
            long value = 0;
            for (int i = length - 1; i >= 0; i--)
                value = value << 8 | (sector[entry + offset + i] & 0xFF);
            return new Result(true).SetNumberResult(value);
        }
        return new Result(false);
    }
}
