/*
 * Checks three USB channels, each with a 1 MiB image behind a different bridge set in its sidecar:
 * the default bridge passes ATA commands, one has none and is removable, one allows only the
 * 12-byte pass-through. The ports file gives a relative sysfs root, which bring-up resolves
 * against the ports file's folder. The tests check which device class each channel gets (USBDisk
 * or USBFlash) and the identity it keeps. They also rebuild devices from stored identify results
 * and check that Reset brings back a disk after it disappears from the OS.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.USB.USBATAIdentifyStatusWithData;
import DalmeTix.USB.USBBridgeType;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBDevice;
import DalmeTix.USB.USBDisk;
import DalmeTix.USB.USBFlash;

import Hardware.Linux;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * USB ports with stand-in drives behind bridges: one passes ATA commands, one (a flash drive)
 * none, one only ATA PASS-THROUGH (12).
 */
class USBChannelTest
{
	/**
	 * Shorthand for the only device location each USB channel uses.
	 */
	static final ATADeviceLocation M = ATADeviceLocation.dlMaster;
	@TempDir
	Path __Dir;
	/**
	 * One channel per image, in the ports file's channel order.
	 */
	USBChannel[] __Channels = new USBChannel[3];

	@BeforeEach
	void BringUp() throws Exception
	{
		// The first sidecar sets no bridge and gets Sat16; the second has bridge=none; the third
		// has sat12.
		String[] sidecars = { "model=USB DISK\n", "model=FLASH\nbridge=none\nremovable=true\n", "model=OLD BRIDGE\nbridge=sat12\n" };
		// A relative sysfs root is taken from the setting's folder.
		StringBuilder ports = new StringBuilder("controller.0=usb\nsysfs.root=sysfs\n");
		// Each pass writes image i.img, its sidecar and the matching channel line of the ports
		// file.
		for (int i = 0; i < 3; i++)
		{
			Files.write(__Dir.resolve(i + ".img"), new byte[1 << 20]);
			Files.writeString(__Dir.resolve(i + ".img.drive"), sidecars[i]);
			ports.append("controller.0.channel." + i + "=" + i + ".img\n");
		}
		Files.writeString(__Dir.resolve("ports"), ports);
		ATAController controller = PortsSetting.BringUp(__Dir.resolve("ports"))[0];
		for (int i = 0; i < 3; i++)
			__Channels[i] = (USBChannel) controller.Channels().get(i);
	}

	@Test
	void DetectsDisksAndFallsBackToFlash() throws Exception
	{
		USBDisk disk = (USBDisk) __Channels[0].USBDevice();
		assertEquals("USB DISK", disk.Model());
		assertEquals(2048, disk.SectorCount());
		assertEquals(USBBridgeType.Sat16, disk.BridgeType());
		assertTrue(__Channels[0].ReadStatusImmediate(M).IsReady());
		// The device's max_sectors attribute in the OS view holds 256.
		assertEquals("256\n", Files.readString(Path.of(DQ77KBRecognizer.ScsiUSBDevicePath(__Channels[0]), "max_sectors")));
		// ATA identify fails behind the flash drive's bridge: its SCSI data makes the identity.
		USBFlash flash = (USBFlash) __Channels[1].USBDevice();
		// The model here is "ATA FLASH", not the sidecar's bare "FLASH".
		assertEquals("ATA FLASH", flash.Model());
		assertEquals(2048, flash.SectorCount());
		assertTrue(flash.IsRemovableDrive());
		// Without ATA PASS-THROUGH (16) the disk becomes a flash drive with its ATA identity.
		USBFlash old = (USBFlash) __Channels[2].USBDevice();
		assertEquals("OLD BRIDGE", old.Model());
		assertEquals(USBBridgeType.Sat12, old.BridgeType());
		// A later inquiry (the Identify command) keeps that identity.
		assertTrue(old.ScsiInquiry().OK());
		// The inquiry's SCSI data does not replace the model taken from ATA identify.
		assertEquals("OLD BRIDGE", old.Model());
	}

	@Test
	void RebuildsDevicesFromStoredIdentify()
	{
		// Identify data taken once can rebuild the device without a new bring-up.
		ATAIdentifyStatusWithData stored = __Channels[0].IdentifyDevice(M, 1000);
		USBDevice rebuilt = __Channels[0].CreateDisk(stored);
		assertTrue(rebuilt instanceof USBDisk);
		assertEquals("USB DISK", ((USBDisk) rebuilt).Model());
		// The flash channel's identify result is SCSI data, and a device rebuilt from it still
		// reports 2048 sectors.
		ATAIdentifyStatusWithData scsi = __Channels[1].IdentifyDevice(M, 1000);
		assertTrue(scsi instanceof SCSIIdentifyStatusWithData);
		assertEquals(2048, __Channels[1].CreateDisk(scsi).SectorCount());
		// Passing true as the third argument makes CreateDisk build a USBFlash from the same
		// device info that gave a USBDisk, keeping its model.
		USBDevice asFlash = __Channels[0].CreateDisk(new USBATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, stored.DeviceInfo(), true, USBBridgeType.Sat16));
		assertTrue(asFlash instanceof USBFlash);
		assertEquals("USB DISK", asFlash.Model());
	}

	@Test
	void ResetsADeviceThatDisappeared()
	{
		USBChannel channel = __Channels[0];
		// Removing the disk's letters from the OS view makes it look detached and leaves
		// GetUsbDeviceHost with -1.
		Linux.Disappear(DQ77KBRecognizer.GetDiskLetters(channel, true));
		assertFalse(channel.IsDeviceAttached());
		assertEquals(-1, DQ77KBRecognizer.GetUsbDeviceHost(channel), "no host left to rescan");
		// Reset attaches and connects the device again, and identify detects the disk.
		channel.Reset();
		assertTrue(channel.IsDeviceAttached() && channel.DeviceConnected());
		assertEquals(ATAIdentifyStatus.idsDiskDetected, channel.IdentifyDevice(M, 1000).Status());
	}
}
