package Hardware;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the Linux side of the unit's SAS and USB disks (OS): the device nodes /dev/sdX the
 * device layer opens and sends SCSI commands to (SG_IO), the sysfs folders it reads, the shell
 * commands it runs (writes to sysfs files, sg_reset) and the usbfs port reset. Everything lives
 * under a root folder, a setting: "/" is the real system, for which this stand-in does nothing.
 * Under another root it lays out, for the disks added to it:
 *
 * <pre>
 * sys/class/scsi_host/hostH/scan                          a write rescans host H
 * SAS: sys/class/scsi_device/H:0:T:0/device/delete       a write removes the disk
 *      sys/class/scsi_device/H:0:T:0/device/block/sdX/size
 * USB: sys/bus/usb/devices/B-P/uevent                     DEVICE=/proc/bus/usb/BBB/DDD
 *      sys/bus/usb/devices/B-P/B-P:1.0/hostH/targetH:0:0/H:0:0:0/max_sectors
 *      sys/bus/usb/devices/B-P/B-P:1.0/hostH/targetH:0:0/H:0:0:0/block/sdX/size
 * </pre>
 *
 * A rescan brings back the disks of the host whose drive answers; sg_reset -d /dev/sdX resets the
 * drive; a usbfs reset of /dev/bus/usb/BBB/DDD brings back a USB disk that dropped off the bus
 * (Disappear) and resets its drive. A USB disk's bridge ("bridge" = sat16, sat12 or none) and its
 * removable flag ("removable") are read from its drive's sidecar file.
 */
public final class Linux
{
	private static final Pattern ECHO = Pattern.compile("echo (.+?) > (\\S+)");
	private static final Pattern SG_RESET = Pattern.compile("sg_reset -d /dev/sd(\\w+)");

	private static volatile Path __Root = Paths.get("/");
	private static final List<Disk> __Disks = new CopyOnWriteArrayList<>();
	private static final Map<Integer, Disk> __Open = new ConcurrentHashMap<>();
	private static int __NextHandle = 3;
	private static int __NextHost = 0;

	/** A disk the OS knows: its SCSI side, name, host and sysfs folders. */
	private static final class Disk
	{
		ScsiDrive Scsi;
		String Letters;
		int Host;
		/** The disk's SCSI device folder, and for USB the host's folder on the USB interface. */
		Path Folder, HostFolder;
		String UsbNode;
		volatile boolean Shown;
	}

	private Linux()
	{
	}

	public static void SetRoot(Path root)
	{
		__Root = root;
	}

	/** A new SCSI host (a SAS adapter's): its number. */
	public static synchronized int AddScsiHost()
	{
		Write(Sys("class/scsi_host/host" + __NextHost + "/scan"), "");
		return __NextHost++;
	}

	/** Shows the drive as target T of SAS host H; returns the disk letters. */
	public static String AddSasDisk(ImageDrive drive, int host, int target)
	{
		return Add(new ScsiDrive(drive, "sat16", false), host, Sys("class/scsi_device/" + host + ":0:" + target + ":0/device"), null, null);
	}

	/**
	 * Shows the drive as the USB disk on port P of bus B, with a SCSI host of its own; returns the
	 * disk letters.
	 */
	public static synchronized String AddUsbDisk(ImageDrive drive, Path image, int bus, int port)
	{
		Properties sidecar = new Properties();
		try (java.io.Reader reader = Files.newBufferedReader(image.resolveSibling(image.getFileName() + ".drive")))
		{
			sidecar.load(reader);
		}
		catch (IOException e)
		{
			// No sidecar yet: the defaults.
		}
		String name = bus + "-" + port;
		String node = String.format("%03d/%03d", bus, port + 1);
		Path device = Sys("bus/usb/devices/" + name);
		Write(device.resolve("uevent"), "DEVTYPE=usb_device\nDEVICE=/proc/bus/usb/" + node + "\n");
		int host = __NextHost++;
		Path hostFolder = device.resolve(name + ":1.0/host" + host);
		ScsiDrive scsi = new ScsiDrive(drive, sidecar.getProperty("bridge", "sat16").trim(), Boolean.parseBoolean(sidecar.getProperty("removable", "false").trim()));
		return Add(scsi, host, hostFolder.resolve("target" + host + ":0:0/" + host + ":0:0:0"), hostFolder, "usb/" + node);
	}

	private static synchronized String Add(ScsiDrive scsi, int host, Path folder, Path hostFolder, String usbNode)
	{
		Disk disk = new Disk();
		disk.Scsi = scsi;
		disk.Letters = String.valueOf((char) ('a' + __Disks.size()));
		disk.Host = host;
		disk.Folder = folder;
		disk.HostFolder = hostFolder;
		disk.UsbNode = usbNode;
		__Disks.add(disk);
		Show(disk);
		return disk.Letters;
	}

	/** The disk drops off: it leaves sysfs, with its SCSI host for a USB disk. */
	public static void Disappear(String letters)
	{
		for (Disk disk : __Disks)
			if (disk.Letters.equals(letters))
			{
				disk.Shown = false;
				Delete(disk.HostFolder != null ? disk.HostFolder : disk.Folder.resolve("block"));
				if (disk.HostFolder != null)
					Delete(Sys("class/scsi_host/host" + disk.Host));
			}
	}

	/** The letters of target T of host H, "" when the OS has no such disk. */
	public static String DiskLetters(int host, int target)
	{
		for (Disk disk : __Disks)
			if (disk.Shown && disk.Folder.endsWith(host + ":0:" + target + ":0/device"))
				return disk.Letters;
		return "";
	}

	// Native calls

	/** Opens /dev/sdX: a handle, or -1 when there is no such disk. */
	public static synchronized int Open(String devicePath)
	{
		for (Disk disk : __Disks)
			if (disk.Shown && devicePath.equals("/dev/sd" + disk.Letters))
			{
				__Open.put(__NextHandle, disk);
				return __NextHandle++;
			}
		return -1;
	}

	public static void Close(int handle)
	{
		__Open.remove(handle);
	}

	/**
	 * One SCSI command on an open disk (SG_IO): the SCSI status, or ScsiDrive.NO_DEVICE when the
	 * disk is gone, ScsiDrive.TIMEOUT when it does not answer.
	 */
	public static int SgIo(int handle, byte[] cdb, ByteBuffer data, byte[] sense, int timeout)
	{
		Disk disk = __Open.get(handle);
		return disk == null || !disk.Shown ? ScsiDrive.NO_DEVICE : disk.Scsi.Execute(cdb, data, sense);
	}

	/** usbfs reset of the USB device /dev/bus/usb/BBB/DDD. */
	public static void UsbReset(String usbDevicePath)
	{
		for (Disk disk : __Disks)
			if (disk.UsbNode != null && usbDevicePath.equals("/dev/bus/" + disk.UsbNode))
			{
				disk.Scsi.Drive().Reset();
				Show(disk);
			}
	}

	/**
	 * Runs a shell command of the device layer under the root; false for the real system, whose
	 * shell runs it. Only sysfs writes and sg_reset are known here.
	 */
	public static boolean RunShellCommand(String command)
	{
		if (__Root.getParent() == null)
			return false;
		Matcher echo = ECHO.matcher(command.trim());
		Matcher reset = SG_RESET.matcher(command.trim());
		if (echo.matches())
		{
			Path file = Paths.get(echo.group(2));
			file = file.startsWith(__Root) ? file : __Root.resolve(file.toString().substring(1));
			if (!Files.isDirectory(file.getParent()))
				return true;
			Write(file, echo.group(1) + "\n");
			for (Disk disk : __Disks)
			{
				if (file.equals(Sys("class/scsi_host/host" + disk.Host + "/scan")) && disk.Scsi.Drive().Status() != (byte) 0xFF)
					Show(disk);
				if (file.equals(disk.Folder.resolve("delete")))
				{
					disk.Shown = false;
					Delete(disk.Folder.resolve("block"));
				}
			}
		}
		else if (reset.matches())
			for (Disk disk : __Disks)
				if (disk.Shown && disk.Letters.equals(reset.group(1)))
					disk.Scsi.Drive().Reset();
		return true;
	}

	/** The disk (re)appears; as Linux's sd does on a probe, a unit that waits for START is started. */
	private static void Show(Disk disk)
	{
		long sectors = 0;
		byte[] capacity = new byte[8];
		disk.Scsi.Execute(new byte[] { 0x1B, 0, 0, 0, 1, 0 }, null, new byte[32]);
		if (disk.Scsi.Execute(new byte[] { 0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, ByteBuffer.wrap(capacity), new byte[32]) == ScsiDrive.GOOD)
			sectors = (ByteBuffer.wrap(capacity).getInt() & 0xFFFFFFFFL) + 1;
		Write(Sys("class/scsi_host/host" + disk.Host + "/scan"), "");
		Write(disk.Folder.resolve("block/sd" + disk.Letters + "/size"), sectors + "\n");
		Write(disk.Folder.resolve(disk.HostFolder != null ? "max_sectors" : "delete"), disk.HostFolder != null ? "240\n" : "");
		disk.Shown = true;
	}

	private static Path Sys(String path)
	{
		return __Root.resolve("sys").resolve(path);
	}

	private static void Write(Path file, String text)
	{
		if (__Root.getParent() == null)
			throw new IllegalStateException("The stand-in OS lays out nothing under the real root");
		try
		{
			Files.createDirectories(file.getParent());
			Files.writeString(file, text);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static void Delete(Path folder)
	{
		try (Stream<Path> paths = Files.walk(folder))
		{
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList())
				Files.delete(path);
		}
		catch (IOException e)
		{
			// Already gone.
		}
	}
}
