package RemoteHost;

import Common.AtolaLogger;
import Common.Block;
import Common.Helper;
import Common.Enums.DiskResult;

import Communication.CommandPacket;

import MeltaNix.Imaging.RemoteImagingMapMock;

import net.jpountz.lz4.LZ4Factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for the remote PC program (a host program that can't be had here), the other end of
 * MeltaNix.Communication.CommandPacketRouter. It reads the unit's command packets and answers them
 * from an in-memory imaging map of one LBA range, and keeps the sector data that comes over the
 * large channel. It serves a stream pair, or a loopback socket whose address is a setting: the
 * system properties remotehost.address (default 127.0.0.1; only a loopback address is accepted)
 * and remotehost.port (default 0: any free port). A caller connects the command channel first,
 * then the large channel, and hands their streams to CommandPacketRouter.
 */
public class RemotePcProgram
{
	private interface Job
	{
		void Run() throws IOException;
	}

	private final RemoteImagingMapMock __Map;
	/** Every packet received on either channel, in arrival order. */
	private final List<CommandPacket> __Packets = new ArrayList<>();
	/** Blocks whose result was reported. */
	private final Set<Block> __Reported = ConcurrentHashMap.newKeySet();
	/** The sector data received with an Ok result, by LBA. */
	private final Map<Long, byte[]> __Sectors = new ConcurrentHashMap<>();
	private volatile boolean __ContinueAfterWriteError;

	public RemotePcProgram(Block range)
	{
		__Map = new RemoteImagingMapMock(range);
	}

	private static void Start(Job job)
	{
		Thread t = new Thread(() ->
		{
			try
			{
				job.Run();
			}
			catch (IOException e)
			{
				AtolaLogger.WriteError(e);
			}
		}, "RemotePcProgram");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Serves the command channel (packets in, replies out) and the large channel on their own
	 * threads until the streams end.
	 */
	public void Serve(InputStream commands, OutputStream replies, InputStream largeChannel)
	{
		Start(() ->
		{
			for (CommandPacket p; (p = CommandPacket.Read(commands)) != null; )
			{
				Object[] reply = Answer(p);
				if (reply != null) new CommandPacket(p.Name(), reply).Write(replies);
			}
		});
		Start(() ->
		{
			for (CommandPacket p; (p = CommandPacket.Read(largeChannel)) != null; )
			{
				Store(p);
			}
		});
	}

	/**
	 * Listens on the address of the setting and serves the first two connections: the command
	 * channel, then the large channel. Returns the address listened on.
	 */
	public InetSocketAddress Listen() throws IOException
	{
		InetAddress address = InetAddress.getByName(System.getProperty("remotehost.address", "127.0.0.1"));
		if (!address.isLoopbackAddress())
		{
			throw new IllegalArgumentException("remotehost.address must be a loopback address: " + address);
		}
		ServerSocket server = new ServerSocket(Integer.getInteger("remotehost.port", 0), 2, address);
		Start(() ->
		{
			try (server)
			{
				Socket commands = server.accept();
				Socket large = server.accept();
				Serve(commands.getInputStream(), commands.getOutputStream(), large.getInputStream());
			}
		});
		return (InetSocketAddress) server.getLocalSocketAddress();
	}

	/**
	 * The reply's arguments, or null for a packet that gets no reply.
	 */
	private Object[] Answer(CommandPacket p)
	{
		Log(p);
		Object[] a = p.Args();
		synchronized (__Map)
		{
			switch (p.Name())
			{
				case "IBP":
				case "IBR":
					// An error or timeout marks only a single sector read, as a larger block is
					// split and read again; an aborted block stays unread.
					Block block = (Block) a[1];
					byte r = (Byte) a[0];
					if (r == DiskResult.Ok.ordinal() || block.Count() == 1 && (r == DiskResult.Error.ordinal() || r == DiskResult.Timeout.ordinal())) __Map.BlockProcessed(block);
					__Reported.add(block);
					return null;
				case "IFN":
					Block found = (Boolean) a[1] ? __Map.FindBackwardBlock((Block) a[0]) : __Map.FindForwardBlock((Block) a[0]);
					return new Object[] { found == null ? new Block(-1, 0) : found };
				case "IDC":
					return new Object[] { __Reported.contains(a[1]) };
				case "IWE":
					return new Object[] { __ContinueAfterWriteError };
				case "WRT":
					// One remote target: it writes the block when all of its data has arrived on the
					// large channel, which it waits for two seconds at most.
					Block w = (Block) a[0];
					boolean all = false;
					for (long end = System.currentTimeMillis() + 2000; !all && System.currentTimeMillis() < end; Helper.ThreadSleep(1))
					{
						all = true;
						for (long s = w.LBA(); s < w.NextAfterLastLBA(); s++) all &= __Sectors.containsKey(s);
					}
					return new Object[] { new byte[] { (byte) (all ? DiskResult.Ok : DiskResult.Error).ordinal() } };
				case "ISP":
					long lba = (Long) a[0];
					Block unread = __Map.FindForwardBlock(new Block(lba, 1));
					return new Object[] { unread == null || unread.LBA() != lba };
				default:
					// Notices (growing progress, next pass, direction, finish) are only recorded.
					return null;
			}
		}
	}

	/**
	 * Keeps the data of a large-channel packet: result, LBA, count, long result, status, error,
	 * compressed flag (LZ4) and data.
	 */
	private void Store(CommandPacket p)
	{
		Object[] a = p.Args();
		int count = (Integer) a[2];
		if ((Byte) a[0] == DiskResult.Ok.ordinal())
		{
			byte[] data = (Boolean) a[6] ? LZ4Factory.fastestInstance().safeDecompressor().decompress((byte[]) a[7], count * 512)
					: (byte[]) a[7];
			for (int i = 0; i < count; i++)
			{
				__Sectors.put((Long) a[1] + i, Arrays.copyOfRange(data, i * 512, i * 512 + 512));
			}
		}
		Log(p);
	}

	private void Log(CommandPacket p)
	{
		synchronized (__Packets)
		{
			__Packets.add(p);
		}
	}

	public List<CommandPacket> Packets()
	{
		synchronized (__Packets)
		{
			return new ArrayList<>(__Packets);
		}
	}

	/**
	 * The received data of one sector, or null.
	 */
	public byte[] Sector(long lba)
	{
		return __Sectors.get(lba);
	}

	public void SetContinueAfterWriteError(boolean value)
	{
		__ContinueAfterWriteError = value;
	}
}
