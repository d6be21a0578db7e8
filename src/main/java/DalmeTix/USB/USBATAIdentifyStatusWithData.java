package DalmeTix.USB;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * The ATA identify of a USB disk, with the bridge it answered through and whether the disk is to
 * be made a flash drive.
 */
public class USBATAIdentifyStatusWithData extends ATAIdentifyStatusWithData
{
    private final boolean __CreateUSBFlashDrive;
    private final USBBridgeType __BridgeType;

    public USBATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] identifyData, boolean createUSBFlashDrive, USBBridgeType bridgeType)
    {
        super(status, identifyData);
        __CreateUSBFlashDrive = createUSBFlashDrive;
        __BridgeType = bridgeType;
    }

    public boolean CreateUSBFlashDrive()
    {
        return __CreateUSBFlashDrive;
    }

    public USBBridgeType BridgeType()
    {
        return __BridgeType;
    }
}
