package DalmeTix.IDEBridge;

import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.HDDChannel;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;

/**
 * A port behind a SATA-to-IDE bridge, with a parallel ATA disk as master.
 */
public class IDEBridgeChannel extends HDDChannel
{
    public IDEBridgeChannel(ATAController controller, byte index)
    {
        super(controller, index, PortCommutation.IDE);
    }

    @Override
    public IDEBridgeDisk CreateDisk(ATAIdentifyStatusWithData status)
    {
        return new IDEBridgeDisk(this, ATADeviceLocation.dlMaster, status.DeviceInfo());
    }
}
