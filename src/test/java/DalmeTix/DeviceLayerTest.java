/*
 * Brings up two controllers from files written into a fresh temporary folder and checks the device
 * layer through them. Before each test, two blank 4 MiB images get key=value sidecars that set
 * identity, unreadable and hanging sectors, missing features, a password and PUIS. A ports file
 * then maps AHCI controller 0 to one image plus an empty channel, and IDE controller 1 to the
 * other image. The tests cover identify data, sector reads and writes with their error results,
 * SMART, max address and DCO, power and spin control, and raw 28- and 48-bit ATA commands.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import FileSystems.ExFatImageFile;
import FileSystems.TestDisks;

import MeltaNix.Imaging.ExFatImageFileTarget;
import MeltaNix.Loggable;
import MeltaNix.TimeoutRecoverySystem;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device layer on stand-in drives: an AHCI controller with a drive and an empty port, and an
 * IDE bridge controller whose drive has no LBA48 and DCO, a password and PUIS.
 */
class DeviceLayerTest
{
	/**
	 * JUnit supplies a new folder for every test, so images changed by one test never reach
	 * another.
	 */
	@TempDir
	Path __Dir;
	/**
	 * Controllers in ports-file order: index 0 is the AHCI controller, index 1 the IDE bridge.
	 */
	ATAController[] __Controllers;
	AHCIDisk __Sata;
	IDEBridgeDisk __Ide;

	/**
	 * Runs before every test, so each test sees blank images and drives in their configured state.
	 */
	@BeforeEach
	void BringUp() throws IOException
	{
		// The copy-buffer manager must be configured before any disk read takes a buffer from it.
		CopyBufferManager.Instance().Configure(4, 0x200000, ImmutableList.of());
		// unreadable=100-101 makes the 4-sector read at LBA 98 fail with UNC, and hangAt=500 makes
		// the read at LBA 500 time out; after that the drive stays not ready until a Reset.
		Image("a.img", "model=TEST MODEL\nserial=S123\nfirmware=FW1\nunreadable=100-101\nhangAt=500\nhang=reset\n");
		Image("b.img", "lba48=false\ndco=false\npassword=secret\npuis=true\n");
		// The empty value for channel 1 brings that port up with no device, which the first test
		// checks.
		Files.writeString(__Dir.resolve("ports"), "controller.0=ahci\ncontroller.0.channel.0=a.img\ncontroller.0.channel.1=\n"
				+ "controller.1=ide\ncontroller.1.channel.0=b.img\n");
		// The casts hold only while bring-up builds these disk classes for the ahci and ide
		// entries.
		__Controllers = PortsSetting.BringUp(__Dir.resolve("ports"));
		__Sata = (AHCIDisk) __Controllers[0].Channels().get(0).Device();
		__Ide = (IDEBridgeDisk) __Controllers[1].Channels().get(0).Device();
	}

	/**
	 * 4 << 20 zero bytes make 8192 sectors of 512 bytes, the SectorCount both disks report.
	 */
	void Image(String name, String sidecar) throws IOException
	{
		Files.write(__Dir.resolve(name), new byte[4 << 20]);
		Files.writeString(__Dir.resolve(name + ".drive"), sidecar);
	}

	@Test
	void BringsUpAndIdentifiesDisks() throws Exception
	{
		assertEquals(0, __Controllers[0].Channels().get(1).Devices().length);
		// Channels are numbered across controllers: AHCI channels 0 and 1, then the IDE channel
		// gets 2.
		assertEquals(2, __Ide.Channel().UniqueIndex());
		assertEquals("TEST MODEL", __Sata.Model());
		assertEquals("S123", __Sata.SerialNumber());
		assertEquals("FW1", __Sata.FirmwareRevision());
		assertEquals(8192, __Sata.SectorCount());
		assertTrue(__Sata.LBA48Supported() && __Sata.HPASupported() && __Sata.DCOSupported());
		// IdentifyData is a byte array, so word 82 starts at byte 2 × 82 = 164, and bit 0 of its
		// low byte is the SMART bit.
		assertEquals(1, __Sata.IdentifyData()[164] & 1, "SMART in word 82");
		assertFalse(__Sata.IsLocked());
		// The PUIS drive was spun up before its identify data was taken.
		assertFalse(new ATAIdentifyStatusWithData(null, __Ide.IdentifyData()).IsPuisActive());
		assertEquals(8192, __Ide.SectorCount());
		assertFalse(__Ide.LBA48Supported() || __Ide.DCOSupported());
		assertTrue(__Ide.IsLocked());
		// With the password set in the sidecar, TrySecurityUnlock returns false, so the drive
		// stays locked and the read of LBA 0 ends in Error.
		assertFalse(__Ide.TrySecurityUnlock());
		assertEquals(DiskResult.Error, __Ide.ReadSectors(0, 1, IOMode.DMA, 1000).DiskResult());
	}

	@Test
	void ReadsAndWritesSectors() throws Exception
	{
		// 1024 bytes of 0x5A are two 512-byte sectors, written at LBAs 10 and 11.
		byte[] data = new byte[1024];
		Arrays.fill(data, (byte) 0x5A);
		assertEquals(DiskResult.Ok, __Sata.WriteSectors(data, 10, 2).DiskResult());
		CopyBuffer buffer = __Sata.ReadSectors(10, 2, IOMode.DMA, 1000);
		assertEquals(DiskResult.Ok, buffer.DiskResult());
		byte[] read = new byte[1024];
		buffer.Get(read, 0);
		assertArrayEquals(data, read);
		// The buffer just read serves as the source of a write to LBA 20, and it is freed only
		// after that.
		assertEquals(DiskResult.Ok, __Sata.Write(buffer, 20, 2, 1000).DiskResult());
		CopyBufferManager.Instance().Free(buffer);
		CopyBuffer copy = __Sata.Read(new Block(20, 2), IOMode.DMA, 1000, false, true);
		copy.Get(read, 0);
		assertArrayEquals(data, read);
		CopyBufferManager.Instance().Free(copy);
		// One Free still leaves this buffer reported as in use, so FreeAllCopyBuffers below
		// releases what the disk holds.
		assertFalse(copy.IsFree(), "allocated twice");
		__Sata.FreeAllCopyBuffers();

		// LBAs 98 to 101 include the unreadable 100 and 101, so the error register carries 0x40
		// and LastReadResult records the error.
		CopyBuffer bad = __Sata.ReadSectors(98, 4, IOMode.DMA, 1000);
		assertEquals(DiskResult.Error, bad.DiskResult());
		assertEquals(0x40, bad.Result().ErrorRegister(), "UNC");
		assertEquals(DiskResult.Error, __Sata.LastReadResult().DiskResult());
		assertEquals(DiskResult.Timeout, __Sata.ReadSectors(1, 500, 1, IOMode.DMA, 1000, false, false).DiskResult());
		// The drive hangs after the timed-out read, and RDY comes back only after Reset.
		assertEquals(ATAResult.ataRDYTimeout, __Sata.WaitRDY(100), "hung");
		__Sata.Reset();
		assertEquals(ATAResult.ataOk, __Sata.WaitRDY(100));
		__Sata.FreeAllCopyBuffers();
	}

	@Test
	void SmartMaxAddressAndDco() throws Exception
	{
		assertEquals(100, SmartProccesor.SmartAttributeValue(__Sata, 5).Number());
		assertEquals(55, SmartProccesor.SmartAttributeWorst(__Sata, 194).Number());
		assertEquals(1200, SmartProccesor.SmartAttributeRaw(__Sata, 9).Number());
		assertEquals(36, SmartProccesor.SmartAttributeThreshold(__Sata, 5).Number());
		assertFalse(SmartProccesor.SmartAttributeValue(__Sata, 7).OK());
		// The SMART table is one 512-byte sector.
		assertEquals(512, SmartProccesor.SmartTable(__Sata).Bytes().length);

		// Native max address is the last LBA: 8192 sectors give 8191.
		assertEquals(8191, __Sata.ReadNativeMaxAddressExt().LBA());
		// Setting max address 4095 leaves 4095 + 1 = 4096 visible sectors, while the native max
		// stays 8191; setting it to 8191 restores the full size.
		assertTrue(__Sata.SetMaxAddress(4095).IsOK());
		assertEquals(4096, __Sata.SectorCount());
		assertEquals(8191, __Sata.ReadNativeMaxAddressExt().LBA());
		assertTrue(__Sata.SetMaxAddress(8191).IsOK());

		Result dco = __Sata.ReadDeviceConfigurationOverlay();
		assertEquals(8191, new DeviceConfigurationIdentifySector(dco.Bytes()).MaxLBA());
		byte[] sector = dco.Bytes().clone();
		// Bytes 6 and 7 are the low word of the DCO maximum LBA: 8191 is 0x1FFF, and writing 0xFF,
		// 0x17 makes it 0x17FF = 6143, so 6144 sectors remain.
		sector[6] = (byte) 0xFF;
		sector[7] = 0x17;
		// Clearing bit 0 of byte 14 takes SMART out of the DCO feature word, so the SMART table
		// read fails until the overlay is restored.
		sector[14] &= ~1;
		assertTrue(__Sata.SetDeviceConfigurationOverlay(new DeviceConfigurationIdentifySector(sector)).OK());
		assertEquals(6144, __Sata.SectorCount());
		assertEquals(6143, __Sata.ReadNativeMaxAddressExt().LBA());
		assertFalse(SmartProccesor.SmartTable(__Sata).OK(), "SMART removed by DCO");
		assertTrue(__Sata.RestoreDeviceConfigurationOverlay().OK());
		assertEquals(8192, __Sata.SectorCount());
		assertTrue(SmartProccesor.SmartTable(__Sata).OK());
	}

	@Test
	void PowerSpinAndAttachOnAhciAndIdeBridge() throws Exception
	{
		// The same power, ready and spin sequence runs on the AHCI disk and on the IDE bridge
		// disk.
		for (ATADisk disk : new ATADisk[] { __Sata, __Ide })
		{
			ATAChannel channel = disk.Channel();
			assertTrue(channel.IsDeviceAttached() && disk.GetPowerOnChannel());
			disk.SetPower(false);
			// Switching power off detaches the device and clears the GPIO power line for its
			// channel, so WaitRDY times out.
			assertFalse(channel.IsDeviceAttached() || GPIOMediator.Instance().DevicePower(channel.GPIOIndex()));
			assertEquals(ATAResult.ataRDYTimeout, disk.WaitRDY(50));
			// Power comes back through GPIO directly, not through the disk, and RDY must follow
			// within 1000.
			GPIOMediator.Instance().SetPower(channel.GPIOIndex(), true);
			assertEquals(ATAResult.ataOk, disk.WaitRDY(1000));
			channel.SpinDown(ATADeviceLocation.dlMaster, 1000);
			((HDDChannel) channel).SpinUp(ATADeviceLocation.dlMaster);
			channel.Reset();
			assertTrue(disk.ReadStatusImmediate().IsReady());
		}
		assertFalse(__Controllers[0].Channels().get(1).IsDeviceAttached());

		// Power cycle of an image file target, a device that is not ATA, on a drive with PUIS.
		Path image = TestDisks.Image(Files.createDirectory(__Dir.resolve("t")), "t.img", 2048 + 524288);
		TestDisks.Entry(image, 0, 0, 0x07, 2048, 524288);
		TestDisks.Format(image, 2048, 524288, "32M");
		Files.writeString(image.resolveSibling("t.img.drive"), "puis=true\n");
		ExFatImageFileTarget target = new ExFatImageFileTarget(0, new ExFatImageFile(TestDisks.Disk(image)), null);
		// This log drops every line; here only the result of MakePowerCycle is checked.
		Loggable log = new Loggable()
		{
			public void AddLogLine(IntermediateResult result) {}

			public void AddLogLine(IntermediateType type, int count) {}
		};
		assertTrue(new TimeoutRecoverySystem(target, 0, (short) 1, 2000, 2000, log, GPIOMediator.Instance()).MakePowerCycle(0, false));
	}

	@Test
	void RawAtaCommandsInAndOut()
	{
		ATAChannel channel = __Sata.Channel();
		byte[] data = new byte[512];
		Arrays.fill(data, (byte) 0x33);
		// Command 0x30 is the 28-bit WRITE SECTORS; ir2 holds a sector count of 1 for the 512
		// bytes sent to LBA 7.
		ATARegisters out = Registers(0x30);
		HDDChannel.PutLBA28ToRegisters(out, 7);
		out.Set(IDERegister.ir2, (byte) 1);
		assertEquals(ATAResult.ataOk, channel.ProcessATACommand48(out, null, data, DataDirection.ddOut, 1000, 512).Result());

		// Command 0x24 is READ SECTORS EXT; the 48-bit LBA 7 is split over the low and high
		// register sets, and the sector just written must come back.
		ATARegisters lo = Registers(0x24);
		ATARegisters hi = new ATARegisters();
		HDDChannel.PutLBA48ToRegistersLo(lo, 7);
		HDDChannel.PutLBA48ToRegistersHi(hi, 7);
		lo.Set(IDERegister.ir2, (byte) 1);
		ATAResultWithData in = channel.ProcessATACommand48(lo, hi, null, DataDirection.ddIn, 1000, 512);
		assertEquals(ATAResult.ataOk, in.Result());
		assertArrayEquals(data, in.Data());
	}

	/**
	 * ir6 gets the master's select code with 0x40 set for LBA addressing, and ir7 gets the
	 * command.
	 */
	static ATARegisters Registers(int command)
	{
		ATARegisters regs = new ATARegisters();
		regs.Set(IDERegister.ir6, (byte) (ATAChannel.GetDeviceSelectionCode(ATADeviceLocation.dlMaster) | 0x40));
		regs.Set(IDERegister.ir7, (byte) command);
		return regs;
	}
}
