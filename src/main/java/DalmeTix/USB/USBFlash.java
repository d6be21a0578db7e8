package DalmeTix.USB;

import DalmeTix.SCSI.SCSIDeviceInfo;

import Common.Result;

/**
 * A USB device known by its SCSI data (a flash drive, or a disk to be used as one): its identify
 * data is made from INQUIRY and READ CAPACITY.
 */
public class USBFlash extends USBDevice
{
    private volatile SCSIDeviceInfo __DeviceInformation;

    public USBFlash(USBChannel channel, String diskLetters, int linuxDeviceId)
    {
        this(channel, diskLetters, linuxDeviceId, USBBridgeType.None);
    }

    public USBFlash(USBChannel channel, String diskLetters, int linuxDeviceId, USBBridgeType bridgeType)
    {
        super(channel, diskLetters, linuxDeviceId, bridgeType);
    }

    /**
     * INQUIRY, then READ CAPACITY; with no ATA bridge the device information and identify data
     * are made from them. A disk behind a bridge keeps the drive's ATA identify data.
     */
    @Override
    public Result ScsiInquiry()
    {
        Result result = super.ScsiInquiry();
        if (result.OK() && BridgeType() == USBBridgeType.None)
            UpdateDeviceInformation(new SCSIDeviceInfo(InquiryData(), ReadCapacity()));
        return result;
    }

    public SCSIDeviceInfo DeviceInformation()
    {
        return __DeviceInformation;
    }

    public void UpdateDeviceInformation(SCSIDeviceInfo info)
    {
        __DeviceInformation = info;
        __InquiryData = info.InquiryData();
        UpdateIdentifyData(info.IdentifyData());
    }
}
