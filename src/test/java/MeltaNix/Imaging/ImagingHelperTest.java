/*
 * Tests how ImagingHelper resolves id strings to a source and to targets on an exFAT-formatted
 * test disk, and how an ExFatImageFileTarget grows its file on write. Source ids are
 * "controller,channel,device". Target ids are "[name]" for a remote E01 file, "#name" for a PC
 * device, or a device id plus "[file]" for an image file on that device. Growth notices go through
 * a RemoteImager to a RemotePcProgram over pipes. Ids sets the settings' private id fields by
 * reflection.
 */
package MeltaNix.Imaging;

import static MeltaNix.Communication.LargeDataSenderTest.Await;
import static org.junit.jupiter.api.Assertions.*;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Communication.CommandPacket;
import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWriteable;
import FileSystems.ExFat.ExFATNoFreeClustersException;
import FileSystems.ExFatImageFile;
import FileSystems.TestDisks;
import MeltaNix.Communication.CommandPacketRouter;
import RemoteHost.RemotePcProgram;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImagingHelperTest
{
	@TempDir
	Path __Dir;

	private static Settings Ids(String source, String... targets) throws Exception
	{
		Settings s = new Settings();
		for (String name : new String[] { "__SourceStringId", "__TargetStringIdList" })
		{
			Field f = Settings.class.getDeclaredField(name);
			f.setAccessible(true);
			// The source field takes the string, and the target list takes the whole varargs
			// array.
			f.set(s, name.startsWith("__Source") ? source : targets);
		}
		return s;
	}

	@Test
	void ResolvesIdsAndGrowsImageFileOnExFat() throws Exception
	{
		Path image = TestDisks.Image(__Dir, "t.img", 2048 + 524288);
		// One partition entry of type 0x07, starting at sector 2048 and 524288 sectors long, which
		// is then formatted.
		TestDisks.Entry(image, 0, 0, 0x07, 2048, 524288);
		TestDisks.Format(image, 2048, 524288, "32M");
		ATADisk disk = TestDisks.Disk(image);
		ATAChannel channel = disk.Channel();
		ATAController[] controllers = { channel.Controller() };

		// Growing-progress notices reach the remote stand-in over a piped stream pair.
		RemotePcProgram host = new RemotePcProgram(new Block(0, 100));
		PipedInputStream commands = new PipedInputStream(), large = new PipedInputStream();
		RemoteImager remote = new RemoteImager(new CommandPacketRouter(InputStream.nullInputStream(), new PipedOutputStream(commands),
				new PipedOutputStream(large)));
		host.Serve(commands, OutputStream.nullOutputStream(), large);

		assertSame(disk, ImagingHelper.GetSource(controllers, Ids("0,0,0")));
		// "0,1,0" names a channel the controller lacks and throws, while a two-part id yields no
		// source at all.
		assertThrows(IllegalArgumentException.class, () -> ImagingHelper.GetSource(controllers, Ids("0,1,0")));
		assertNull(ImagingHelper.GetSource(controllers, Ids("0,0")));
		// A file id needs the channel in FileOnMasterDevice mode and the named file on it.
		assertThrows(ImagerException.class, () -> ImagingHelper.GetTargets(controllers, Ids("", "0,0,0,[x.img]"), remote));

		ExFatImageFile file = new ExFatImageFile(disk);
		file.OpenOrCreateEmpty("x.img");
		file.CreateFromEmpty(1 << 20);
		channel.SetChannelMode(ChannelMode.FileOnMasterDevice);
		// The file id resolves only once the channel is in FileOnMasterDevice mode with this file
		// as its device. y.img below is not that file and is refused.
		channel.SetDevice(file);
		ReadWriteable[] targets = ImagingHelper.GetTargets(controllers, Ids("", "[case.E01]", "#pc", "0,0,0,[x.img]"), remote);
		RemoteTarget e01 = (RemoteTarget) targets[0], pc = (RemoteTarget) targets[1];
		assertTrue(e01.IsE01File() && e01.Name().equals("case.E01"));
		assertEquals(RemoteTargetType.PcDevice, pc.Type());
		assertEquals("pc", pc.Name());
		ExFatImageFileTarget target = (ExFatImageFileTarget) targets[2];
		assertThrows(ImagerException.class, () -> ImagingHelper.GetTargets(controllers, Ids("", "0,0,0,[y.img]"), remote));

		// A write at 10000 zero-fills the 7952 sectors after the file's 2048 first: 4096 + 3856.
		byte[] data = new byte[4 * 512];
		new Random(2).nextBytes(data);
		CopyBuffer buffer = new CopyBuffer(data.length);
		buffer.FillBuffer(data);
		// Writing 4 sectors at 10000 extends the file to 10004 sectors.
		assertEquals(DiskResult.Ok, target.Write(buffer, 10000, 4, 10000).DiskResult());
		assertEquals(10004, file.SectorCount());
		CopyBuffer read = file.ReadSectors(9998, 6, IOMode.DMA, 10000);
		byte[] back = new byte[6 * 512], expected = new byte[6 * 512];
		read.Get(back, 0);
		// Reading 9998 to 10003 starts with two zero-filled sectors, so the written data begins at
		// byte 1024.
		System.arraycopy(data, 0, expected, 1024, data.length);
		assertArrayEquals(expected, back);
		List<Object> progress = new ArrayList<>();
		Await(() -> host.Packets().size() == 2);
		for (CommandPacket p : host.Packets()) progress.add(p.Args()[1]);
		// Two notices arrive: 0 at the start, then 52, which matches 4096 of the 7952 filled
		// sectors, 51.5 percent rounded.
		assertEquals(List.of((byte) 0, (byte) 52), progress);
		// The second notice carries 2, the percentage, and the write LBA 10000 as a long.
		assertArrayEquals(new Object[] { (byte) 2, (byte) 52, 10000L }, host.Packets().get(1).Args());

		// Past the free space snapshot nothing is written; an aborted fill reports Aborted.
		assertThrows(ExFATNoFreeClustersException.class, () -> target.Write(buffer, 1 << 20, 4, 10000));
		target.TerminateWrite();
		// After TerminateWrite, a write that needs zero-filling returns Aborted, and the file
		// stays at 10004 sectors.
		assertEquals(DiskResult.Aborted, target.Write(buffer, 20000, 4, 10000).DiskResult());
		assertEquals(10004, file.SectorCount());
	}
}
