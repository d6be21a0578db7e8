package DalmeTix.SCSI;

import DalmeTix.ATADeviceException;

/**
 * A SCSI device could not be brought into use.
 */
public class SCSIDeviceException extends ATADeviceException
{
    public SCSIDeviceException(String message)
    {
        super(message);
    }
}
