/*
 * Builds a SATA disk whose OS device id is its channel's unique index and opens that device at
 * once.
 */
package DalmeTix.AHCI;

import DalmeTix.ATADisk;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.Enums.ATADeviceLocation;

/**
 * A SATA disk on an AHCI port.
 */
public class AHCIDisk extends ATADisk implements ISmartSupportedDevice
{
    public AHCIDisk(AHCIChannel channel, ATADeviceLocation location, byte[] identifyData)
    {
        super(channel, location, channel.UniqueIndex(), identifyData, true);
    }
}
