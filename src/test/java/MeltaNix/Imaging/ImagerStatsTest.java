/*
 * Brings up an IDE controller at index 0 and an AHCI controller at index 1, each with one
 * 64-sector image. It then checks that ImagerStats adds up times per device into RemoteSpeedStats.
 * Each entry's private fields are read by reflection and joined with spaces, as in "0 0 0 7 ".
 */
package MeltaNix.Imaging;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATAController;
import DalmeTix.PortsSetting;
import DalmeTix.ReadWriteable;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImagerStatsTest
{
	@Test
	void CollectsPerDeviceTimesIntoRemoteSpeedStats(@TempDir Path dir) throws Exception
	{
		Files.write(dir.resolve("c.img"), new byte[512 * 64]);
		Files.write(dir.resolve("a.img"), new byte[512 * 64]);
		Files.writeString(dir.resolve("ports"), "controller.0 = ide\ncontroller.0.channel.0 = c.img\n"
				+ "controller.1 = ahci\ncontroller.1.channel.0 = a.img\n");
		ATAController[] controllers = PortsSetting.BringUp(dir.resolve("ports"));
		ReadWriteable ide = (ReadWriteable) controllers[0].Channels().get(0).Devices()[0];
		ReadWriteable ahci = (ReadWriteable) controllers[1].Channels().get(0).Devices()[0];

		ImagerStats stats = new ImagerStats();
		// The AHCI device is reported twice, so its 10 and 5 must merge into one entry of 15. That
		// gives two entries, not three.
		stats.UpdateSpeedStats(ahci, 10);
		stats.UpdateSpeedStats(ide, 7);
		stats.UpdateSpeedStats(ahci, 5);
		List<String> result = new ArrayList<>();
		for (RemoteSpeedStats s : stats.GetRemoteSpeedStats())
		{
			String text = "";
			for (String name : new String[] { "__ControllerIndex", "__ChannelIndex", "__DeviceIndex", "__TimeInMcs" })
			{
				Field f = RemoteSpeedStats.class.getDeclaredField(name);
				f.setAccessible(true);
				text += f.get(s) + " ";
			}
			result.add(text);
		}
		// An AHCI channel is named by its GPIO line (the unique channel index 1), others by index.
		assertEquals(2, result.size());
		// containsAll leaves the order of the entries unchecked.
		assertTrue(result.containsAll(List.of("0 0 0 7 ", "1 1 0 15 ")), result.toString());
	}
}
