package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * The outcome of an identify and the 512 bytes of IDENTIFY DEVICE data.
 */
public class ATAIdentifyStatusWithData
{
    private final ATAIdentifyStatus __Status;
    private final byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
    {
        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatus Status()
    {
        return __Status;
    }

    public byte[] DeviceInfo()
    {
        return __DeviceInfo;
    }

    /**
     * Word 2 (37C8h or 738Ch) says the device powered up in standby and needs SET FEATURES
     * spin-up before media access; its identify data is then incomplete.
     */
    public boolean IsPuisActive()
    {
        if (__DeviceInfo == null || __DeviceInfo.length < 6)
            return false;
        int word2 = (__DeviceInfo[4] & 0xFF) | (__DeviceInfo[5] & 0xFF) << 8;
        return word2 == 0x37C8 || word2 == 0x738C;
    }
}
