/*
 * Tests RemoteImager against a RemotePcProgram reached over two sockets, one for commands and
 * replies and one for large data, by reading the packets the host records by name. The first test
 * walks two blocks with background prefetch ("IFN") and double checks ("IDC"). It then covers
 * speed reports ("ISP"), remote target writes, a write-error question ("IWE") and the order of the
 * notices that follow. The second test shows that a failed prefetch is looked up again. The third
 * drives RemoteImagerMock with ImagerStateMock over three passes.
 */
package MeltaNix.Imaging;

import static MeltaNix.Communication.LargeDataSenderTest.Await;
import static org.junit.jupiter.api.Assertions.*;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Communication.CommandPacket;
import Communication.CommunicationException;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import MeltaNix.Communication.CommandPacketRouter;
import RemoteHost.RemotePcProgram;

import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RemoteImagerTest
{
	// Settings arrive deserialised and have no setters, so their fields are set here.
	private static Object Field(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// A null value only reads the field, so this helper cannot set a field to null.
		if (value != null) f.set(o, value);
		return f.get(o);
	}

	// LBAs 0 to 99 with one pass per block size; a negative size is a reverse pass.
	private static Settings Settings(int... sizes) throws Exception
	{
		// For example, Settings(16, -8, 1) gives passes of 16 forward, 8 in reverse, then 1
		// forward.
		Pass[] passes = new Pass[sizes.length];
		for (int i = 0; i < sizes.length; i++)
		{
			passes[i] = new Pass();
			passes[i].__MaxBlockSize = Math.abs(sizes[i]);
			passes[i].__IsReverseDirection = sizes[i] < 0;
		}
		Settings s = new Settings();
		// End LBA 99 is inclusive, which matches the host's Block(0, 100).
		Field(s, "__EndLba", 99L);
		Field(s, "__Passes", passes);
		return s;
	}

	private static List<CommandPacket> Packets(RemotePcProgram host, String name)
	{
		List<CommandPacket> result = new ArrayList<>();
		for (CommandPacket p : host.Packets()) if (p.Name().equals(name)) result.add(p);
		return result;
	}

	@Test
	void ReportsImagingToTheRemoteSideOverTheRouter() throws Exception
	{
		RemotePcProgram host = new RemotePcProgram(new Block(0, 100));
		InetSocketAddress a = host.Listen();
		Socket commands = new Socket(a.getAddress(), a.getPort()), large = new Socket(a.getAddress(), a.getPort());
		RemoteImager imager = new RemoteImager(new CommandPacketRouter(commands.getInputStream(), commands.getOutputStream(),
				large.getOutputStream()));

		Block first = imager.FindNextBlock(new Block(0, 64), false);
		assertEquals(new Block(0, 64), first);
		imager.BlockProcessed(DiskResult.Ok, first, false, 10);
		// The double check asks about the block, and the confirmed result is dropped.
		Await(() -> Packets(host, "IDC").size() == 1);
		assertEquals(first, Packets(host, "IDC").get(0).Args()[1]);
		// Passing null reads the private set of results still awaiting approval.
		Set<?> unapproved = (Set<?>) Field(imager, "__UnapprovedProcessedResults", null);
		Await(unapproved::isEmpty);

		// The second block comes from the prefetch made with the cursor after the first.
		assertEquals(new Block(64, 36), imager.FindNextBlock(new Block(64, 64), false));
		Await(() -> Packets(host, "IFN").size() == 3);
		// There are three lookups in all, and only one of them is for 64-64.
		assertEquals(1, Packets(host, "IFN").stream().filter(p -> p.Args()[0].equals(new Block(64, 64))).count());
		imager.SetHasRemoteTargets(true);
		imager.BlockProcessed(DiskResult.Ok, new Block(64, 36), false, 10);
		// At 100 the range is exhausted: there is no block and nothing left to read.
		assertNull(imager.FindNextBlock(new Block(100, 64), false));
		assertFalse(imager.CheckIfAnythingToRead(new Block(0, 64), false));
		imager.WaitLastBlockProcessed();
		// The first speed report carries 64, the size of the first block.
		assertEquals(64L, Packets(host, "ISP").get(0).Args()[0]);

		// Sector data reaches the remote target, which then writes the block.
		CopyBufferManager.Instance().Configure(2, 512, ImmutableList.of());
		CopyBuffer buffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, this);
		buffer.SetResultAndSize(DiskResultWithData.Create(DiskResult.Ok, 1), 512);
		imager.SendBlockRemote(new Block(5, 1), buffer);
		assertArrayEquals(new DiskResult[] { DiskResult.Ok }, imager.WriteRemoteTargets(new Block(5, 1)));
		// A two-sector block at 5 reaches past the one sector sent, and the target reports Error.
		assertArrayEquals(new DiskResult[] { DiskResult.Error }, imager.WriteRemoteTargets(new Block(5, 2)));

		host.SetContinueAfterWriteError(true);
		assertTrue(imager.WriteErrorAskForContinuation(first, new DiskResult[] { DiskResult.Ok, DiskResult.Error }));
		// IWE sends one byte per target result, here 0 for Ok and 1 for Error.
		assertArrayEquals(new byte[] { 0, 1 }, (byte[]) Packets(host, "IWE").get(0).Args()[1]);

		imager.NotifyGrowingProgress((byte) 1, (byte) 50, 1000);
		Settings settings = Settings(64, -32);
		ImagerState state = new ImagerStateMock();
		state.Start(settings);
		// The state moves from the 64-sector forward pass to the 32-sector reverse pass before the
		// imager is told.
		state.ProceedToNextPass(settings);
		imager.OnProceedToNextPass(state);
		imager.OnDirectionChanged(false, new Block(0, 32));
		imager.ImagingFinished(IntermediateType.StopProcess);
		Await(() -> Packets(host, "IFI").size() == 1);
		// IBR reports the last block processed, 64-99.
		assertEquals(new Block(64, 36), Packets(host, "IBR").get(0).Args()[1]);
		List<String> notices = List.of("IGP", "INP", "IDR", "IFI"), names = new ArrayList<>();
		for (CommandPacket p : host.Packets()) if (notices.contains(p.Name())) names.add(p.Name());
		// The four notices must reach the host in the order they were sent.
		assertEquals(notices, names);
		assertArrayEquals(new Object[] { (byte) 1, (byte) 50, 1000L }, Packets(host, "IGP").get(0).Args());
		assertArrayEquals(new Object[] { 32, 0, IOMode.DMA.ordinal(), 0, true, false, 0, 0, 0, 0, 1, 0L, 32L }, Packets(host, "INP").get(0).Args());
		assertEquals(IntermediateType.StopProcess.ordinal(), Packets(host, "IFI").get(0).Args()[0]);
		commands.close();
		large.close();
	}

	@Test
	void FailedPrefetchIsLookedUpAgainNotTakenAsEnd() throws Exception
	{
		int[] calls = { 0 };
		RemoteImager imager = new RemoteImager(new CommandPacketRouter(InputStream.nullInputStream(),
				OutputStream.nullOutputStream(), OutputStream.nullOutputStream()))
		{
			@Override
			public Block FindNextBlockInternal(Block currentBlock, boolean isReverse) throws CommunicationException
			{
				// The second call is the background prefetch, which fails.
				if (calls[0]++ == 1) throw new CommunicationException("link", null);
				return new Block(currentBlock.LBA(), 8);
			}
		};
		assertEquals(new Block(0, 8), imager.FindNextBlock(new Block(0, 8), false));
		// The prefetch failure must not be read as the end of the range. The imager asks again,
		// and the third call returns 8-15.
		assertEquals(new Block(8, 8), imager.FindNextBlock(new Block(8, 8), false));
	}

	@Test
	void MockWalksRangeForwardInReverseWithJumpsOverPasses() throws Exception
	{
		Settings settings = Settings(16, -8, 1);
		RemoteImagerMock mock = new RemoteImagerMock(new CommandPacketRouter(InputStream.nullInputStream(),
				OutputStream.nullOutputStream(), OutputStream.nullOutputStream()), settings);
		ImagerStateMock state = new ImagerStateMock();
		state.Start(settings);
		mock.SetImagerState(state);
		List<Block> read = new ArrayList<>();
		for (int pass = 0; ; pass++)
		{
			for (Block b; (b = mock.FindNextBlock(state.Cursor(), state.IsReverseDirection())) != null; )
			{
				read.add(b);
				// 16-31 fails in the first pass, 24-31 in the reverse pass, and sector 27 in the
				// last pass.
				boolean fails = b.equals(new Block(16, 16)) || b.equals(new Block(24, 8)) || b.equals(new Block(27, 1));
				mock.BlockProcessed(fails ? DiskResult.Error : DiskResult.Ok, b, false, 0);
				// The first failure jumps ahead to 48.
				state.AdvanceCursor(b, fails && pass == 0 ? new ImagingJump(48) : null);
			}
			if (pass == 2) break;
			state.ProceedToNextPass(settings);
		}
		// Pass one jumps from the failed 16-31 to 48 and ends with the 4 sectors 96-99. Pass two
		// reads the unread 16-47 backwards in eights. Pass three reads 24-31, the failed 8-sector
		// block, one sector at a time.
		List<Block> expected = new ArrayList<>(List.of(new Block(0, 16), new Block(16, 16), new Block(48, 16),
				new Block(64, 16), new Block(80, 16), new Block(96, 4),
				new Block(40, 8), new Block(32, 8), new Block(24, 8), new Block(16, 8)));
		for (int lba = 24; lba < 32; lba++) expected.add(new Block(lba, 1));
		assertEquals(expected, read);
		// Failed blocks larger than one sector stay unread until split; a failed sector is done.
		assertEquals(3, mock.FacedErrors());
		// No forward block is left in 0-99, so the failed single sector 27 counts as done.
		assertNull(mock.GetMap().FindForwardBlock(new Block(0, 100)));
		assertEquals(1, state.FlushLog().length);

		// A resume without a saved bound rebuilds the forward one just past the last sector.
		Field(settings, "__BlockBeforeDirectionChange", new Block(0, 0));
		state.Resume(settings);
		assertEquals(new Block(100, 16), state.GetLastBlockBeforeDirectionChange());
	}
}
