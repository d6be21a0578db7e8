package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.PortsSetting;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

import Common.Helper;
import Common.Pair;

import Hardware.ImageDrive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class CompareWorkerTest
{
	long __Compared;
	List<Long> __Groups = new ArrayList<>();
	List<Object> __LogLines = new ArrayList<>();

	/** Polls the comparer of source and targets as the Compare command does, until it stops. */
	void Run(CompareWorker comparer, int disks) throws Exception
	{
		comparer.start();
		for (boolean inProgress = true; inProgress; )
		{
			inProgress = !comparer.IsStopped();
			Pair<Long[], Object[]> results = comparer.TakeOutAllResults();
			Long[] groups = results.GetFirst();
			// The groups, then the sectors compared of each disk: the last one's are counted.
			__Groups.addAll(List.of(groups).subList(0, groups.length - disks));
			__Compared += groups[groups.length - 1];
			__LogLines.addAll(List.of((Object[]) results.GetSecond()[0]));
		}
		comparer.join();
	}

	@Test
	void ReportsDifferencesAndUnreadableSectors(@TempDir Path dir) throws Exception
	{
		ATADisk disk = TestDrive.Disk(dir, 5000, 0xA5, "unreadable=300\n");
		TestDrive.Image(dir, 10, 0, new byte[] { 1 });
		TestDrive.Image(dir, 4500, 0, TestDrive.Filled(1024, 0));
		Run(new CompareWorker(disk, null, 0, 4999, "A5", false, (short) 8), 1);
		// Disk, first and last LBA, and 1 for a read failure.
		assertEquals(List.of(0L, 10L, 10L, 0L, 0L, 300L, 300L, 1L, 0L, 4500L, 4501L, 0L), __Groups);
		assertEquals(5000, __Compared);
		assertEquals(List.of(), __LogLines);
		assertThrows(IllegalArgumentException.class, () -> new CompareWorker(disk, List.of(disk), 0, 9, "A5", false, (short) 8));
	}

	/** A source and two targets; only target 2 fails to read a sector, so only it is re-read. */
	@Test
	@Timeout(60)
	void RereadsTheFailedTargetAlone(@TempDir Path dir) throws Exception
	{
		// The pool, and the source on port 0
		TestDrive.Disk(dir, 64, 0xA5, "");
		for (int i = 1; i < 3; i++)
		{
			Files.write(dir.resolve(i + ".img"), TestDrive.Filled(64 * 512, 0xA5));
			Files.writeString(dir.resolve(i + ".img.drive"), i == 2 ? "unreadable=40\n" : "");
		}
		Files.writeString(dir.resolve("ports"), "controller.0=ahci\ncontroller.0.channel.0=d.img\ncontroller.0.channel.1=1.img\ncontroller.0.channel.2=2.img\n");
		List<? extends ATAChannel> channels = PortsSetting.BringUp(dir.resolve("ports"))[0].Channels();
		Run(new CompareWorker((ATADisk) channels.get(0).Device(), List.of((ATADisk) channels.get(1).Device(), (ATADisk) channels.get(2).Device()), 0, 63, null, false, (short) 8), 3);
		assertEquals(List.of(2L, 40L, 40L, 1L), __Groups);
		assertEquals(64, __Compared);
	}

	/**
	 * The drive hangs at LBA 8 and a reset does not help: timeout recovery power-cycles it. The
	 * hang does not come back (the drive is plugged anew without it while off), so the range is
	 * then read in single sectors.
	 */
	@Test
	void TimeoutRecoveryResetsAndPowerCyclesAHungDrive(@TempDir Path dir) throws Exception
	{
		ATADisk disk = TestDrive.Disk(dir, 16, 0xA5, "hangAt=8\nhang=power\n");
		Thread replug = new Thread(() ->
		{
			while (ImageDrive.OnPort(0).IsPowered())
			{
				Helper.ThreadSleep(10);
			}
			try
			{
				Path sidecar = dir.resolve("d.img.drive");
				Files.writeString(sidecar, Files.readString(sidecar).replace("hangAt=8", "hangAt="));
				ImageDrive.Plug(0, dir.resolve("d.img"));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		replug.start();
		Run(new CompareWorker(disk, null, 0, 15, "A5", false, (short) 8), 1);
		replug.join();
		assertEquals(List.of(), __Groups);
		assertEquals(16, __Compared);
		List<IntermediateType> types = new ArrayList<>();
		for (Object line : __LogLines)
		{
			types.add(((IntermediateResult) line).Type());
		}
		assertEquals(List.of(IntermediateType.DeviceHangs, IntermediateType.PowerCycle, IntermediateType.WaitingReady), types);
		assertTrue(disk.GetPowerOnChannel());
	}
}
