/*
 * Ties a controller port to SATA commutation. CreateDisk always places the device at the master
 * location and hands it the identify data from the status, from which the disk takes its geometry.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.HDDChannel;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;

/**
 * A SATA port of an AHCI controller: one device, the master.
 */
public class AHCIChannel extends HDDChannel
{
    public AHCIChannel(ATAController controller, byte index)
    {
        super(controller, index, PortCommutation.SATA);
    }

    @Override
    public AHCIDisk CreateDisk(ATAIdentifyStatusWithData status)
    {
        return new AHCIDisk(this, ATADeviceLocation.dlMaster, status.DeviceInfo());
    }
}
