package DalmeTix.System;

import DalmeTix.USB.USBChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Finds the Linux side of a USB channel in sysfs. The unit's board wires each USB channel to a
 * fixed port: the channel's bus and OS channel id name the USB device sys/bus/usb/devices/B-P; its
 * interface holds the SCSI host hostN, with the disk N:0:0:LUN and its block device sdX below.
 * Paths are taken under a root folder (a setting, "/" by default).
 */
public final class DQ77KBRecognizer
{
    private static volatile Path __Root = Paths.get("/");

    private DQ77KBRecognizer()
    {
    }

    public static void SetRoot(Path root)
    {
        __Root = root;
    }

    /** The sysfs folder of the channel's USB device. */
    public static String GetUsbDevicePath(USBChannel channel)
    {
        return UsbDevice(channel).toString();
    }

    /** The number N of the SCSI host hostN of the channel's USB device, or -1. */
    public static int GetUsbDeviceHost(USBChannel channel)
    {
        Optional<Path> host = Children(Interface(channel)).filter(p -> p.getFileName().toString().matches("host\\d+")).findFirst();
        return host.map(p -> Integer.parseInt(p.getFileName().toString().substring(4))).orElse(-1);
    }

    /** The sysfs folder of the SCSI disk N:0:0:LUN (it holds max_sectors). */
    public static String ScsiUSBDevicePath(USBChannel channel)
    {
        int host = GetUsbDeviceHost(channel);
        return Interface(channel).resolve("host" + host).resolve("target" + host + ":0:0").resolve(host + ":0:0:" + channel.GetLun()).toString();
    }

    /**
     * The letters X of the disk's block device sdX, or "". The light check only looks for the
     * block device; the full one also wants media (a non-zero size).
     */
    public static String GetDiskLetters(USBChannel channel, boolean lightCheck)
    {
        Optional<Path> disk = Children(Paths.get(ScsiUSBDevicePath(channel), "block"))
                .filter(p -> p.getFileName().toString().startsWith("sd") && (lightCheck || HasMedia(p))).findFirst();
        return disk.map(p -> p.getFileName().toString().substring(2)).orElse("");
    }

    /** The Linux id of the channel's disk, its SCSI host number; -1 when no disk is there. */
    public static int GetUsbDeviceId(USBChannel channel)
    {
        return GetDiskLetters(channel, false).isEmpty() ? -1 : GetUsbDeviceHost(channel);
    }

    private static Path UsbDevice(USBChannel channel)
    {
        return __Root.resolve("sys/bus/usb/devices").resolve(channel.GetBus() + "-" + channel.OSChannelId());
    }

    /** The USB device's first interface, B-P:1.0, which the SCSI host hangs on. */
    private static Path Interface(USBChannel channel)
    {
        Path usbDevice = UsbDevice(channel);
        return usbDevice.resolve(usbDevice.getFileName() + ":1.0");
    }

    private static boolean HasMedia(Path blockDevice)
    {
        try
        {
            return Long.parseLong(Files.readString(blockDevice.resolve("size")).trim()) > 0;
        }
        catch (IOException | NumberFormatException e)
        {
            return false;
        }
    }

    /** The entries of a folder, sorted; none when it cannot be read. */
    private static Stream<Path> Children(Path folder)
    {
        try (Stream<Path> entries = Files.list(folder))
        {
            return entries.sorted().toList().stream();
        }
        catch (IOException e)
        {
            return Stream.empty();
        }
    }
}
