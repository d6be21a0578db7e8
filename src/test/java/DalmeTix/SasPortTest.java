/*
 * Checks a SAS port whose drive comes from a 1 MiB image (2048 sectors) and a sidecar that sets
 * the model, an unreadable sector 7, a hang at LBA 9 that needs a reset, and PUIS. Linux.SetRoot
 * and the ports file point the OS view at the same temporary folder, so bring-up finds the disk
 * there. The first test covers identity, inquiry data, reads and writes, and the medium error. The
 * second covers GPIO power, spin-down and restart, then timeout recovery by reset and by power
 * cycle, counting the log lines each step writes.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.Sas.SasChannel;
import DalmeTix.Sas.SasDisk;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import Hardware.Linux;

import MeltaNix.Loggable;
import MeltaNix.TimeoutRecoverySystem;

import com.google.common.collect.ImmutableList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A SAS port with a stand-in drive that the stand-in OS shows under a temporary root. */
class SasPortTest
{
	/**
	 * Shorthand for the one device location used on this channel.
	 */
	static final ATADeviceLocation M = ATADeviceLocation.dlMaster;
	@TempDir
	Path __Dir;
	SasChannel __Channel;
	SasDisk __Disk;

	@BeforeEach
	void BringUp() throws Exception
	{
		CopyBufferManager.Instance().Configure(4, 0x200000, ImmutableList.of());
		Files.write(__Dir.resolve("s.img"), new byte[1 << 20]);
		Files.writeString(__Dir.resolve("s.img.drive"), "model=SAS MODEL\nunreadable=7\nhangAt=9\nhang=reset\npuis=true\n");
		// Here sysfs.root is absolute; the USB test shows the relative form.
		Files.writeString(__Dir.resolve("ports"), "controller.0=sas\ncontroller.0.channel.0=s.img\nsysfs.root=" + __Dir + "\n");
		// The OS view must point at the folder before bring-up looks for the disk there.
		Linux.SetRoot(__Dir);
		__Channel = (SasChannel) PortsSetting.BringUp(__Dir.resolve("ports"))[0].Channels().get(0);
		__Disk = (SasDisk) __Channel.Device();
	}

	@Test
	void IdentifiesReadsAndWrites() throws Exception
	{
		assertEquals("SAS MODEL", __Disk.Model());
		assertEquals(2048, __Disk.SectorCount());
		assertTrue(__Disk.ScsiInquiry().OK());
		// Inquiry bytes 8 to 15 are the vendor field ("ATA" padded to 8) and the product follows,
		// so 17 bytes reach the end of "SAS MODEL".
		assertEquals("ATA     SAS MODEL", new String(__Disk.InquiryData(), 8, 17));
		byte[] data = new byte[1024];
		Arrays.fill(data, (byte) 0x5A);
		assertEquals(DiskResult.Ok, __Disk.WriteSectors(data, 1000, 2).DiskResult());
		CopyBuffer buffer = __Disk.ReadSectors(1000, 2, IOMode.DMA, 1000);
		byte[] read = new byte[1024];
		buffer.Get(read, 0);
		assertArrayEquals(data, read);
		// LBAs 6 and 7 include unreadable sector 7, and the SCSI medium error comes back as the
		// ATA UNC bit 0x40.
		CopyBuffer bad = __Disk.ReadSectors(6, 2, IOMode.DMA, 1000);
		assertEquals(0x40, bad.Result().ErrorRegister(), "medium error as UNC");
		__Disk.FreeAllCopyBuffers();
	}

	@Test
	void PowerSpinResetAndRecovery() throws Exception
	{
		GPIOMediator.Instance().SetPower(__Channel.GPIOIndex(), false);
		assertFalse(__Channel.IsDeviceAttached());
		// A timeout of 0 fails at once while power is off.
		assertEquals(ATAResult.ataRDYTimeout, __Channel.WaitRDY(M, 0));
		GPIOMediator.Instance().SetPower(__Channel.GPIOIndex(), true);
		assertTrue(__Channel.IsDeviceAttached());
		assertFalse(__Channel.IdentifyDevice(M, 1000).IsPuisActive(), "PUIS drive started by the wait");
		__Channel.SpinDown(M, 1000);
		assertFalse(__Channel.ReadStatusImmediate(M).IsReady(), "stopped");
		// After the stop, WaitRDY starts the unit again.
		assertEquals(ATAResult.ataOk, __Channel.WaitRDY(M, 1000), "started again");

		// A hang, then the hard reset of timeout recovery: sg_reset, delete from the OS and rescan.
		assertEquals(DiskResult.Timeout, __Disk.ReadSectors(9, 1, IOMode.DMA, 1000).DiskResult());
		// A one-element array lets the anonymous log class count lines in a local variable.
		int[] lines = { 0 };
		Loggable log = new Loggable()
		{
			public void AddLogLine(IntermediateResult result)
			{
				lines[0]++;
			}

			public void AddLogLine(IntermediateType type, int count)
			{
				lines[0]++;
			}
		};
		TimeoutRecoverySystem recovery = new TimeoutRecoverySystem(__Disk, 0, (short) 1, 2000, 2000, log, GPIOMediator.Instance());
		// CheckTimeout on the hung block recovers the drive, and the following read of LBA 8
		// succeeds.
		assertTrue(recovery.CheckTimeout(new Block(9, 1)));
		assertEquals(0, lines[0], "ready after the first reset: no hang or power cycle logged");
		assertEquals(DiskResult.Ok, __Disk.ReadSectors(8, 1, IOMode.DMA, 1000).DiskResult());
		// Spin-down, power off and on (PUIS: the unit waits for START), reset and identify.
		assertTrue(recovery.MakePowerCycle(0, false));
		assertEquals(2, lines[0], "PowerCycle, WaitingReady");
		assertEquals(DiskResult.Ok, __Disk.ReadSectors(8, 1, IOMode.DMA, 1000).DiskResult());
		__Disk.FreeAllCopyBuffers();
	}
}
