package DalmeTix.SCSI;

/**
 * The 512-byte sector of DEVICE CONFIGURATION IDENTIFY, as read from a disk or to be set on it.
 */
public class DeviceConfigurationIdentifySector
{
    private final byte[] __Sector;

    public DeviceConfigurationIdentifySector(byte[] sector)
    {
        __Sector = sector;
    }

    public byte[] Sector()
    {
        return __Sector;
    }

    /** Words 3-6: the highest LBA the overlay allows. */
    public long MaxLBA()
    {
        long max = 0;
        for (int i = 13; i >= 6; i--)
            max = max << 8 | (__Sector[i] & 0xFF);
        return max;
    }
}
