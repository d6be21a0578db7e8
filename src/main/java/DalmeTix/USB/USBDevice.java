package DalmeTix.USB;

import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDisk;

import Common.ATAResultWithData;
import Common.Result;

/**
 * A USB mass-storage device: a SCSI disk on a USB channel, bound to the OS's device for it
 * (its Linux id and disk letters), with the ATA identify of the disk behind its bridge when the
 * bridge passes ATA commands.
 */
public abstract class USBDevice extends SCSIDisk
{
    private volatile int __LinuxDeviceId;
    private volatile USBBridgeType __BridgeType;

    protected USBDevice(USBChannel channel, String diskLetters, int linuxDeviceId, USBBridgeType bridgeType)
    {
        super(channel, diskLetters, linuxDeviceId, null);
        __LinuxDeviceId = linuxDeviceId;
        __BridgeType = bridgeType;
    }

    /**
     * IDENTIFY DEVICE through ATA PASS-THROUGH (16), else (12); the bridge type follows from which
     * one answered.
     */
    public Result Identify()
    {
        for (USBBridgeType type : new USBBridgeType[] { USBBridgeType.Sat16, USBBridgeType.Sat12 })
        {
            ATARegisters regs = new ATARegisters();
            regs.Set(IDERegister.ir2, (byte) 1);
            regs.Set(IDERegister.ir6, (byte) 0xA0);
            regs.Set(IDERegister.ir7, (byte) 0xEC);
            ATAResultWithData result = SCSIChannel.AtaPassThrough(OpenDevice(true, true), type == USBBridgeType.Sat12, regs, null, null, DataDirection.ddIn, COMMAND_TIMEOUT, 512);
            if (result.IsOK())
            {
                UpdateIdentifyData(result.Data());
                __BridgeType = type;
                return new Result(true);
            }
        }
        __BridgeType = USBBridgeType.None;
        return new Result(false);
    }

    /** The RMB bit of the INQUIRY data (asked for if not known yet). */
    public boolean IsRemovableDrive()
    {
        if (InquiryData().length == 0)
            ScsiInquiry();
        return InquiryData().length > 1 && (InquiryData()[1] & 0x80) != 0;
    }

    public boolean HasSat16Support()
    {
        return __BridgeType == USBBridgeType.Sat16;
    }

    public USBBridgeType BridgeType()
    {
        return __BridgeType;
    }

    /** Binds the device to the OS's current device for it; a changed one closes the old handle. */
    public void UpdateScsiData(int linuxDeviceId, String diskLetters)
    {
        if (linuxDeviceId != __LinuxDeviceId || !diskLetters.equals(__DiskLetters))
        {
            CloseDevice();
            __LinuxDeviceId = linuxDeviceId;
            __DiskLetters = diskLetters;
        }
    }
}
