package DalmeTix.SCSI;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * The identify of a device that answers SCSI only: its SCSI data, and as identify data the words
 * made from it.
 */
public class SCSIIdentifyStatusWithData extends ATAIdentifyStatusWithData
{
    private final SCSIDeviceInfo __Info;

    public SCSIIdentifyStatusWithData(ATAIdentifyStatus status, SCSIDeviceInfo info)
    {
        super(status, info.IdentifyData());
        __Info = info;
    }

    public SCSIDeviceInfo SCSIDeviceInformation()
    {
        return __Info;
    }
}
