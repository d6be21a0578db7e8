/*
 * Wraps the master drive on an IDE bridge port as an ATADisk built from its identify data, and
 * declares it SMART-capable.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATADisk;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.Enums.ATADeviceLocation;

/**
 * A parallel ATA disk behind an IDE bridge.
 */
public class IDEBridgeDisk extends ATADisk implements ISmartSupportedDevice
{
    public IDEBridgeDisk(IDEBridgeChannel channel, ATADeviceLocation location, byte[] identifyData)
    {
        // The channel's unique index goes where SCSIDisk passes an OS device id.
        super(channel, location, channel.UniqueIndex(), identifyData, true);
    }
}
