package DalmeTix;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.Sas.SasChannel;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBController;

import Hardware.Gpio;
import Hardware.ImageDrive;
import Hardware.Linux;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Brings up the controllers, channels and disks named by the ports setting, a properties file:
 *
 * <pre>
 * controller.0 = ahci                  kind of the controller's ports: ahci, ide, sas or usb
 * controller.0.channel.0 = disk0.img   image file of the drive on the port
 * controller.0.channel.1 =             an empty port
 * controller.1 = ide
 * controller.1.channel.0 = /data/old.img
 * controller.1.channel.0.target = true  a target port, written even when the source is protected
 * sysfs.root = /                       where the Linux sysfs is read (SAS and USB)
 * writeprotect = false                 the source's write-protect switch
 * </pre>
 *
 * Controllers and channels are numbered from 0 without gaps; a relative image path or sysfs root
 * is taken from the setting's folder. Channels get unique indexes in that order.
 */
public final class PortsSetting
{
    private static final int IDENTIFY_TIMEOUT = 20000;

    private PortsSetting()
    {
    }

    public static ATAController[] BringUp(Path settingFile) throws IOException
    {
        Properties setting = new Properties();
        try (Reader reader = Files.newBufferedReader(settingFile))
        {
            setting.load(reader);
        }
        Path folder = settingFile.toAbsolutePath().getParent();
        Path root = folder.resolve(setting.getProperty("sysfs.root", "/").trim());
        DQ77KBRecognizer.SetRoot(root);
        Linux.SetRoot(root);
        Gpio.SetWriteProtectedSource(Boolean.parseBoolean(setting.getProperty("writeprotect", "false").trim()));
        List<ATAController> controllers = new ArrayList<>();
        int uniqueIndexBase = 0;
        for (int c = 0; setting.containsKey("controller." + c); c++)
        {
            List<Path> images = new ArrayList<>();
            for (int n = 0; setting.containsKey("controller." + c + ".channel." + n); n++)
            {
                String image = setting.getProperty("controller." + c + ".channel." + n).trim();
                images.add(image.isEmpty() ? null : folder.resolve(image));
            }
            ATAController controller = CreateController(setting.getProperty("controller." + c).trim().toLowerCase(), uniqueIndexBase, images);
            for (int n = 0; n < images.size(); n++)
            {
                ATAChannel channel = controller.Channels().get(n);
                channel.SetTarget(Boolean.parseBoolean(setting.getProperty("controller." + c + ".channel." + n + ".target", "false").trim()));
                Detect(channel);
            }
            controllers.add(controller);
            uniqueIndexBase += images.size();
        }
        return controllers.toArray(new ATAController[0]);
    }

    /**
     * A controller of the kind with one channel per image (null: an empty port), the image's drive
     * on each port.
     */
    private static ATAController CreateController(String kind, int uniqueIndexBase, List<Path> images) throws IOException
    {
        ATAController controller;
        switch (kind)
        {
        case "ahci":
            controller = new ATAController(uniqueIndexBase);
            for (int i = 0; i < images.size(); i++)
                Plug(new AHCIChannel(controller, (byte) i), images.get(i));
            break;
        case "ide":
            controller = new ATAController(uniqueIndexBase);
            for (int i = 0; i < images.size(); i++)
                Plug(new IDEBridgeChannel(controller, (byte) i), images.get(i));
            break;
        case "sas":
            // The stand-in OS shows each drive as target i of the adapter's SCSI host.
            controller = new ATAController(uniqueIndexBase);
            int host = Linux.AddScsiHost();
            for (int i = 0; i < images.size(); i++)
            {
                SasChannel channel = new SasChannel(controller, (byte) i, host);
                Plug(channel, images.get(i));
                if (images.get(i) != null)
                    Linux.AddSasDisk(ImageDrive.OnPort(channel.UniqueIndex()), host, i);
            }
            break;
        case "usb":
            // Channel i is port i+1 of bus 1; the stand-in OS shows each drive as the USB disk there.
            controller = new USBController(uniqueIndexBase);
            for (int i = 0; i < images.size(); i++)
            {
                USBChannel channel = new USBChannel(controller, (byte) (i + 1), (byte) i);
                channel.SetBus((byte) 1);
                Plug(channel, images.get(i));
                if (images.get(i) != null)
                    Linux.AddUsbDisk(ImageDrive.OnPort(channel.UniqueIndex()), images.get(i), 1, i + 1);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown port kind: " + kind);
        }
        return controller;
    }

    /** The stand-in hardware: the drive on the image file (or none) goes on the channel's port. */
    private static void Plug(ATAChannel channel, Path image) throws IOException
    {
        ImageDrive.Plug(channel.UniqueIndex(), image);
    }

    /**
     * Identifies the device that answers on the channel and makes its disk; a device that powered
     * up in standby (PUIS) is spun up first.
     */
    private static void Detect(ATAChannel channel)
    {
        if (!channel.IsDeviceAttached())
            return;
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, IDENTIFY_TIMEOUT);
        if (status.IsPuisActive() && channel instanceof HDDChannel)
        {
            ((HDDChannel) channel).SpinUp(ATADeviceLocation.dlMaster);
            status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, IDENTIFY_TIMEOUT);
        }
        if (status.Status() == ATAIdentifyStatus.idsDiskDetected)
            channel.SetDevice(channel.CreateDisk(status));
    }
}
