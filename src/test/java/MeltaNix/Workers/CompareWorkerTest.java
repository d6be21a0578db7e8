package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATADisk;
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
import org.junit.jupiter.api.io.TempDir;

class CompareWorkerTest
{
	long __Compared;
	List<Long> __Groups = new ArrayList<>();
	List<Object> __LogLines = new ArrayList<>();

	/** Polls the comparer as the Compare command does, until it stops. */
	void Run(CompareWorker comparer) throws Exception
	{
		comparer.start();
		for (boolean inProgress = true; inProgress; )
		{
			inProgress = !comparer.IsStopped();
			Pair<Long[], Object[]> results = comparer.TakeOutAllResults();
			Long[] groups = results.GetFirst();
			__Groups.addAll(List.of(groups).subList(0, groups.length - 1));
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
		Run(new CompareWorker(disk, null, 0, 4999, "A5", false, (short) 8));
		// Disk, first and last LBA, and 1 for a read failure.
		assertEquals(List.of(0L, 10L, 10L, 0L, 0L, 300L, 300L, 1L, 0L, 4500L, 4501L, 0L), __Groups);
		assertEquals(5000, __Compared);
		assertEquals(List.of(), __LogLines);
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
		Run(new CompareWorker(disk, null, 0, 15, "A5", false, (short) 8));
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
