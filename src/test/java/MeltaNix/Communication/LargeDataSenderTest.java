/*
 * Tests that LargeDataSender turns received sector buffers into "SLD" packets on the router's
 * large-data stream. A RemotePcProgram reads them at the other end of a pipe. Three 8-sector
 * blocks are sent, with compression switched before each. The test then checks each packet's
 * arguments, the sectors the host kept, and that every pool buffer is released.
 */
package MeltaNix.Communication;

import static org.junit.jupiter.api.Assertions.*;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Communication.CommandPacket;
import RemoteHost.RemotePcProgram;

import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

public class LargeDataSenderTest
{
	/**
	 * Polls once per millisecond and fails after 5000 polls, which is about five seconds.
	 */
	public static void Await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue(i < 5000, "timed out");
			Thread.sleep(1);
		}
	}

	// 8 sectors from lba, each filled with the byte lba+1+index
	private static void Send(LargeDataSender sender, long lba, DiskResult result) throws Exception
	{
		CopyBuffer b = CopyBufferManager.Instance().AllocateCommonBuffer(1, sender);
		// Byte i falls in sector i / 512, so for lba 8 the fourth sector holds 12. Across the
		// blocks, disk sector s holds s + 1.
		for (int i = 0; i < 8 * 512; i++) b.Buffer().put(i, (byte) (lba + 1 + i / 512));
		b.SetResultAndSize(DiskResultWithData.Create(result, 8), 8 * 512);
		sender.Received(b, new Block(lba, 8));
	}

	@Test
	void SendsSectorDataThroughLargeChannelCompressedAndNot() throws Exception
	{
		CopyBufferManager.Instance().Configure(4, 8 * 512, ImmutableList.of());
		// The pipe holds 65536 bytes, more than one uncompressed 4096-byte block.
		PipedInputStream large = new PipedInputStream(1 << 16);
		LargeDataSender sender = new LargeDataSender(new CommandPacketRouter(InputStream.nullInputStream(),
				OutputStream.nullOutputStream(), new PipedOutputStream(large)));
		RemotePcProgram host = new RemotePcProgram(new Block(0, 64));
		host.Serve(InputStream.nullInputStream(), OutputStream.nullOutputStream(), large);
		sender.start();
		// The sender thread must be waiting before the first buffer is handed over.
		Await(() -> sender.getState() == Thread.State.WAITING);

		for (int i = 0; i < 3; i++)
		{
			// Error results go out uncompressed and carry no data the host keeps.
			sender.SwitchCompression(i > 0);
			Send(sender, 8 * i, i == 2 ? DiskResult.Error : DiskResult.Ok);
			final int n = i + 1;
			// n is an effectively final copy of i + 1, so the lambda can use it.
			Await(() -> host.Packets().size() == n);
		}

		// The third block was sent with compression on, but it is an error result, so it is
		// expected uncompressed.
		boolean[] compressed = { false, true, false };
		for (int i = 0; i < 3; i++)
		{
			CommandPacket p = host.Packets().get(i);
			assertEquals("SLD", p.Name());
			assertEquals((byte) (i == 2 ? 1 : 0), p.Args()[0]);
			assertEquals(8L * i, p.Args()[1]);
			assertEquals(compressed[i], p.Args()[6]);
			// Argument 7 is the payload, and only compressed payloads are shorter than the raw 8 *
			// 512 bytes.
			assertEquals(compressed[i], ((byte[]) p.Args()[7]).length < 4096);
		}
		for (int s = 0; s < 16; s++) assertEquals(s + 1, host.Sector(s)[511]);
		// Sector 16 came from the error block, so the host holds nothing for it.
		assertNull(host.Sector(16));
		// The router frees every buffer it has sent.
		Await(() -> !CopyBufferManager.Instance().IsAnyBufferAllocated());
		sender.Stop();
	}
}
