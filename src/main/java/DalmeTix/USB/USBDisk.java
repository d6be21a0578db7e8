package DalmeTix.USB;

/**
 * A USB disk whose bridge passes ATA commands: an ATA disk behind a USB-to-ATA bridge.
 */
public class USBDisk extends USBDevice
{
    /** The bridge type is learned by Identify. */
    public USBDisk(USBChannel channel, String diskLetters, int linuxDeviceId)
    {
        this(channel, diskLetters, linuxDeviceId, USBBridgeType.None);
    }

    public USBDisk(USBChannel channel, String diskLetters, int linuxDeviceId, USBBridgeType bridgeType)
    {
        super(channel, diskLetters, linuxDeviceId, bridgeType);
    }
}
