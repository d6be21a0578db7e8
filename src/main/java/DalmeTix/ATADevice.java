package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

/**
 * A device at a location on a channel, described by its IDENTIFY DEVICE data (256 little-endian
 * words).
 */
public abstract class ATADevice
{
    private final ATAChannel __Channel;
    private final ATADeviceLocation __Location;
    private volatile byte[] __IdentifyData;

    protected ATADevice(ATAChannel channel, ATADeviceLocation location, byte[] identifyData)
    {
        __Channel = channel;
        __Location = location;
        __IdentifyData = identifyData == null ? new byte[0] : identifyData;
    }

    public ATAChannel Channel()
    {
        return __Channel;
    }

    public ATADeviceLocation Location()
    {
        return __Location;
    }

    public byte[] IdentifyData()
    {
        return __IdentifyData;
    }

    public void UpdateIdentifyData(byte[] newIdentify)
    {
        __IdentifyData = newIdentify;
    }

    /** Identify word index, 0 when the data is shorter. */
    protected int Word(int index)
    {
        byte[] data = IdentifyData();
        return 2 * index + 1 < data.length ? (data[2 * index] & 0xFF) | (data[2 * index + 1] & 0xFF) << 8 : 0;
    }

    /** The user-addressable sectors: words 100-103 with LBA48, words 60-61 otherwise. */
    public long SectorCount()
    {
        if (LBA48Supported())
            return Word(100) | (long) Word(101) << 16 | (long) Word(102) << 32 | (long) Word(103) << 48;
        return Word(60) | (long) Word(61) << 16;
    }

    /** Word 83 bit 10. */
    public boolean LBA48Supported()
    {
        return (Word(83) & 1 << 10) != 0;
    }

    /** Word 128 bit 2: security locked. */
    public boolean IsLocked()
    {
        return (Word(128) & 1 << 2) != 0;
    }

    /** Word 82 bit 10: the Host Protected Area feature set. */
    public boolean HPASupported()
    {
        return (Word(82) & 1 << 10) != 0;
    }

    /** Word 83 bit 11: Device Configuration Overlay. */
    public boolean DCOSupported()
    {
        return (Word(83) & 1 << 11) != 0;
    }
}
