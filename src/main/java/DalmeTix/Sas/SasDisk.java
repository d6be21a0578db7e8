package DalmeTix.Sas;

import DalmeTix.SCSI.SCSIDisk;

import Common.Helper;

/**
 * A disk on a SAS port.
 */
public class SasDisk extends SCSIDisk
{
    public SasDisk(SasChannel channel, String diskLetters, byte[] identifyData)
    {
        super(channel, diskLetters, channel.UniqueIndex(), identifyData);
    }

    /**
     * The OS forgets the disk (sysfs delete) and its host is rescanned, so the disk comes back as
     * a new device, whose letters the disk takes.
     */
    public void UnregisterInOs()
    {
        SasChannel channel = (SasChannel) Channel();
        CloseDevice();
        Helper.RunShellCommand("echo 1 > /sys/class/scsi_device/" + channel.ScsiAddress() + "/device/delete");
        channel.RegisterInLinux();
        __DiskLetters = channel.DiskLettersInOs();
    }
}
