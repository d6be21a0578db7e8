package DalmeTix.Sas;

import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.SCSIChannel;

import Common.Helper;

import Hardware.Linux;

/**
 * A port of a SAS host adapter: its disk is SCSI device H:0:T:0, target T (the channel index) of
 * the adapter's SCSI host H. Power is switched by the port's GPIO line.
 */
public class SasChannel extends SCSIChannel
{
    private final int __Host;

    public SasChannel(ATAController controller, byte index, int scsiHost)
    {
        super(controller, index, PortCommutation.SAS);
        __Host = scsiHost;
    }

    /** The disk's SCSI address H:0:T:0. */
    public String ScsiAddress()
    {
        return __Host + ":0:" + Index() + ":0";
    }

    @Override
    public SasDisk CreateDisk(ATAIdentifyStatusWithData status)
    {
        return new SasDisk(this, __DiskLetters, status.DeviceInfo());
    }

    /** Native boundary: the OS's disk at the port's SCSI address. */
    @Override
    protected String DiskLettersInOs()
    {
        return Linux.DiskLetters(__Host, Index());
    }

    /** Makes the OS rescan the adapter's SCSI host, so a disk it lost shows again. */
    @Override
    public void RegisterInLinux()
    {
        Helper.RunShellCommand(String.format("echo - - - > /sys/class/scsi_host/host%d/scan", __Host));
    }
}
