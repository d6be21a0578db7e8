package Hardware;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a physical ATA drive on a port of the unit (hardware). Sector n is byte n*512 of an
 * ordinary image file. The drive answers ATA commands given as task-file register images (ir0..ir7
 * of the current registers, and of the previous ones for 48-bit commands): IDENTIFY DEVICE, READ /
 * WRITE SECTORS (EXT) and DMA (EXT), READ NATIVE MAX / SET MAX ADDRESS (EXT), DCO IDENTIFY / SET /
 * RESTORE, SMART READ DATA / THRESHOLDS, SECURITY UNLOCK, STANDBY / IDLE (IMMEDIATE), CHECK POWER
 * MODE and SET FEATURES spin-up; power comes from its GPIO line, and it can be reset.
 *
 * Its state is the sidecar file "<image>.drive" (Java properties, written with defaults at the
 * first plug): model, serial, firmware; the features lba48, hpa, dco, smart, security, puis
 * (true/false); password (a user password makes the drive locked at power-on); maxLba (the
 * lasting max address); dco.maxLba and dco.off (set by DCO SET); power; smart.ID =
 * value,worst,threshold,raw; unreadable (LBAs and ranges such as "7,100-120" that fail with
 * UNC); hangAt (LBAs whose read makes the drive hang: busy, answering nothing) and hang (what ends
 * a hang: reset, power or never).
 *
 * Command results are the status register in the low byte and the error register in the next
 * one, or TIMEOUT when the drive does not answer; the output registers are written back into the
 * register images (status in ir7, error in ir1).
 */
public class ImageDrive
{
	public static final int TIMEOUT = 0x10000;
	private static final int READY = 0x50, BUSY = 0x80, ERR = 0x01, NO_DEVICE = 0xFF;
	private static final int ABRT = 0x04, IDNF = 0x10, UNC = 0x40;
	private static final List<Integer> EXT_COMMANDS = List.of(0x24, 0x25, 0x27, 0x34, 0x35, 0x37);
	/** Commands a security-locked drive still runs. */
	private static final List<Integer> LOCKED_COMMANDS = List.of(0xEC, 0xF2, 0xB0, 0xE0, 0xE1, 0xE2, 0xE3, 0xE5, 0xEF);
	/** DCO word 7 bits of the features a DCO SET can remove. */
	private static final Map<String, Integer> DCO_BITS = Map.of("lba48", 8, "hpa", 7, "puis", 4, "security", 3, "smart", 0);

	private static final Map<Integer, ImageDrive> __Ports = new ConcurrentHashMap<>();

	private final FileChannel __Image;
	private final long __Sectors;
	private final Path __Sidecar;
	private final Properties __Settings = new Properties();
	private final List<long[]> __Unreadable;
	private final List<long[]> __HangAt;
	private boolean __Powered;
	private boolean __Hung;
	private boolean __Standby;
	private boolean __PuisStandby;
	private boolean __Locked;
	/** The current max address; a volatile SET MAX lowers it until the power goes. */
	private long __MaxLba;
	private int __LastCommand;
	private int __Status = READY;
	private int __Error;

	/** Puts a drive on the image file on the port (null: none), replacing one already there. */
	public static ImageDrive Plug(int port, Path image) throws IOException
	{
		ImageDrive old = image == null ? __Ports.remove(port) : __Ports.put(port, new ImageDrive(image));
		if (old != null)
			old.__Image.close();
		return __Ports.get(port);
	}

	/** The drive on the port, or null. */
	public static ImageDrive OnPort(int port)
	{
		return __Ports.get(port);
	}

	private ImageDrive(Path image) throws IOException
	{
		__Image = FileChannel.open(image, StandardOpenOption.READ, StandardOpenOption.WRITE);
		__Sectors = __Image.size() / 512;
		__Sidecar = image.resolveSibling(image.getFileName() + ".drive");
		if (Files.exists(__Sidecar))
		{
			try (Reader reader = Files.newBufferedReader(__Sidecar, StandardCharsets.UTF_8))
			{
				__Settings.load(reader);
			}
		}
		String name = image.getFileName().toString();
		String[][] defaults = { { "model", "IMAGE DRIVE " + name }, { "serial", "SN-" + Integer.toHexString(name.hashCode()).toUpperCase() },
				{ "firmware", "1.0" }, { "lba48", "true" }, { "hpa", "true" }, { "dco", "true" }, { "smart", "true" },
				{ "security", "true" }, { "puis", "false" }, { "password", "" }, { "maxLba", Long.toString(NativeMax()) },
				{ "power", "true" }, { "unreadable", "" }, { "hangAt", "" }, { "hang", "power" }, { "smart.1", "100,100,6,0" },
				{ "smart.5", "100,100,36,0" }, { "smart.9", "99,99,0,1200" }, { "smart.12", "100,100,20,0" }, { "smart.194", "40,55,0,40" } };
		for (String[] setting : defaults)
			__Settings.putIfAbsent(setting[0], setting[1]);
		__Unreadable = Ranges("unreadable");
		__HangAt = Ranges("hangAt");
		__Powered = false;
		SetPower(Boolean.parseBoolean(Setting("power")));
	}

	// The drive's public side: what a port's driver reaches.

	/** Reads count sectors from lba into buffer (from its position, which does not move). */
	public synchronized int Read(ByteBuffer buffer, long lba, int count)
	{
		return Access(buffer, lba, count, false);
	}

	/** Writes count sectors from buffer (from its position, which does not move) to lba. */
	public synchronized int Write(ByteBuffer buffer, long lba, int count)
	{
		return Access(buffer, lba, count, true);
	}

	/**
	 * Runs one ATA command. hi is null for a 28-bit command; data is the buffer of a data-in or
	 * data-out command.
	 */
	public synchronized int Execute(byte[] lo, byte[] hi, byte[] data)
	{
		if (!Answering())
			return TIMEOUT;
		int last = __LastCommand;
		__LastCommand = lo[7] & 0xFF;
		int code = Run(lo, hi, data, last);
		if (code != TIMEOUT)
		{
			lo[7] = (byte) code;
			lo[1] = (byte) (code >> 8);
		}
		return code;
	}

	/** The status register: FFh when nothing answers (no power), BSY while hung. */
	public synchronized byte Status()
	{
		return (byte) (!__Powered ? NO_DEVICE : __Hung ? BUSY : __Status);
	}

	public synchronized byte Error()
	{
		return (byte) __Error;
	}

	/** Software or port reset; it ends a hang when the sidecar says hang=reset. */
	public synchronized void Reset()
	{
		if ("reset".equals(Setting("hang")))
			__Hung = false;
		__Status = READY;
		__Error = 0;
		__LastCommand = 0;
	}

	/**
	 * Power on starts the drive afresh: the lasting max address, locked if it has a password, in
	 * standby with PUIS, and a hang ends unless hang=never. Each power-on counts in SMART 12.
	 */
	public synchronized void SetPower(boolean on)
	{
		if (on && !__Powered)
		{
			__MaxLba = Math.min(Long.parseLong(Setting("maxLba")), NativeMax());
			__Locked = Has("security") && !Setting("password").isEmpty();
			__PuisStandby = Has("puis");
			__Standby = false;
			__Hung &= "never".equals(Setting("hang"));
			__LastCommand = 0;
			__Status = READY;
			__Error = 0;
			String[] cycles = Setting("smart.12").split(",");
			cycles[3] = Long.toString(Long.parseLong(cycles[3].trim()) + 1);
			__Settings.setProperty("smart.12", String.join(",", cycles));
		}
		__Powered = on;
		__Settings.setProperty("power", Boolean.toString(on));
		Save();
	}

	public synchronized boolean IsPowered()
	{
		return __Powered;
	}

	// Commands

	private int Run(byte[] lo, byte[] hi, byte[] data, int last)
	{
		int command = lo[7] & 0xFF;
		// The opcode picks the 48-bit layout; a port sends zeros in previous registers not given.
		if (hi == null && EXT_COMMANDS.contains(command))
			hi = new byte[lo.length];
		boolean ext = hi != null;
		int feature = lo[1] & 0xFF;
		int count = (lo[2] & 0xFF) | (ext ? (hi[2] & 0xFF) << 8 : 0);
		long lba = Lba(lo, hi);
		if (__Locked && !LOCKED_COMMANDS.contains(command))
			return Fail(ABRT);
		switch (command)
		{
		case 0xEC:
			return Transfer(data, Identify());
		case 0x20: case 0x24: case 0xC8: case 0x25:
		case 0x30: case 0x34: case 0xCA: case 0x35:
			boolean write = command == 0x30 || command == 0x34 || command == 0xCA || command == 0x35;
			return data == null ? Fail(ABRT) : Access(ByteBuffer.wrap(data), lba, count != 0 ? count : ext ? 65536 : 256, write);
		case 0xF8: case 0x27:
			if (!Has("hpa"))
				return Fail(ABRT);
			PutLba(lo, hi, ext ? NativeMax() : Math.min(NativeMax(), 0x0FFFFFFF));
			return Ok();
		case 0xF9: case 0x37:
			if (!Has("hpa") || feature != 0 || last != (ext ? 0x27 : 0xF8))
				return Fail(ABRT);
			if (lba > NativeMax())
				return Fail(IDNF);
			__MaxLba = lba;
			if ((count & 1) != 0)
				Store("maxLba", lba);
			return Ok();
		case 0xB1:
			return Dco(feature, data);
		case 0xB0:
			if (!Has("smart") || lo[4] != 0x4F || lo[5] != (byte) 0xC2 || (feature != 0xD0 && feature != 0xD1))
				return Fail(ABRT);
			return Transfer(data, SmartSector(feature == 0xD1));
		case 0xF2:
			return Unlock(data);
		case 0xE0: case 0xE2:
			__Standby = true;
			return Ok();
		case 0xE1: case 0xE3:
			__Standby = false;
			return Ok();
		case 0xE5:
			lo[2] = (byte) (__Standby || __PuisStandby ? 0x00 : 0xFF);
			return Ok();
		case 0xEF:
			if (feature == 0x07)
				__PuisStandby = __Standby = false;
			return Ok();
		default:
			return Fail(ABRT);
		}
	}

	/** Sector transfer: within the max address, stopping at the first unreadable LBA (UNC). */
	private int Access(ByteBuffer buffer, long lba, int count, boolean write)
	{
		if (!Answering())
			return TIMEOUT;
		if (__Locked || __PuisStandby || buffer.remaining() < count * 512L)
			return Fail(ABRT);
		if (count <= 0 || lba < 0 || lba + count - 1 > __MaxLba)
			return Fail(IDNF);
		__Standby = false;
		if (!write && First(__HangAt, lba, count) >= 0)
		{
			__Hung = true;
			return TIMEOUT;
		}
		long bad = write ? -1 : First(__Unreadable, lba, count);
		ByteBuffer part = buffer.duplicate();
		part.limit(part.position() + (int) ((bad < 0 ? count : bad - lba) * 512));
		try
		{
			for (long position = lba * 512; part.hasRemaining(); )
			{
				int done = write ? __Image.write(part, position) : __Image.read(part, position);
				if (done < 0)
					break;
				position += done;
			}
		}
		catch (IOException e)
		{
			return Fail(UNC);
		}
		return bad < 0 ? Ok() : Fail(UNC);
	}

	private int Dco(int feature, byte[] data)
	{
		if (!Has("dco"))
			return Fail(ABRT);
		if (feature == 0xC2)
			return Transfer(data, DcoSector());
		// Neither SET nor RESTORE runs while a Host Protected Area is set.
		if ((feature != 0xC0 && feature != 0xC3) || __MaxLba != NativeMax())
			return Fail(ABRT);
		if (feature == 0xC0)
		{
			__Settings.remove("dco.maxLba");
			__Settings.remove("dco.off");
		}
		else
		{
			if (data == null || data.length < 512 || data[510] != (byte) 0xA5 || Sum(data, 512) != 0)
				return Fail(ABRT);
			ByteBuffer sector = ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			long max = sector.getLong(6) & 0xFFFFFFFFFFFFL;
			if (max > __Sectors - 1)
				return Fail(ABRT);
			List<String> off = new ArrayList<>();
			DCO_BITS.forEach((name, bit) -> { if ((sector.getShort(14) & 1 << bit) == 0) off.add(name); });
			__Settings.setProperty("dco.maxLba", Long.toString(max));
			__Settings.setProperty("dco.off", String.join(",", off));
		}
		__MaxLba = NativeMax();
		Store("maxLba", __MaxLba);
		return Ok();
	}

	private int Unlock(byte[] data)
	{
		if (!Has("security") || data == null || data.length < 512)
			return Fail(ABRT);
		byte[] password = Arrays.copyOf(Setting("password").getBytes(StandardCharsets.US_ASCII), 32);
		if (__Locked && ((data[0] & 1) != 0 || !Arrays.equals(Arrays.copyOfRange(data, 2, 34), password)))
			return Fail(ABRT);
		__Locked = false;
		return Ok();
	}

	// Data structures

	private byte[] Identify()
	{
		short[] w = new short[256];
		w[0] = 0x0040;
		w[1] = 16383;
		w[2] = (short) (__PuisStandby ? 0x37C8 : 0xC837);
		w[3] = 16;
		w[6] = 63;
		Text(w, 10, 10, Setting("serial"));
		Text(w, 23, 4, Setting("firmware"));
		Text(w, 27, 20, Setting("model"));
		w[47] = (short) 0x8010;
		w[49] = 0x0300;
		long count = __MaxLba + 1;
		PutWords(w, 60, 2, Math.min(count, 0x0FFFFFFF));
		w[80] = 0x01F0;
		w[82] = (short) (0x4000 | Bit("smart", 0) | Bit("security", 1) | Bit("hpa", 10));
		w[83] = (short) (0x4000 | Bit("puis", 5) | Bit("lba48", 10) | Bit("dco", 11));
		w[84] = 0x4000;
		w[85] = (short) (w[82] & 0x0403);
		w[86] = (short) (w[83] & 0x0C20);
		w[87] = 0x4000;
		w[88] = 0x407F;
		if (Has("lba48"))
			PutWords(w, 100, 4, count);
		if (Has("security"))
			w[128] = (short) (1 | (Setting("password").isEmpty() ? 0 : 2) | (__Locked ? 4 : 0));
		w[206] = (short) Bit("smart", 0);
		return Sector(w);
	}

	private byte[] DcoSector()
	{
		short[] w = new short[256];
		w[0] = 0x0002;
		w[1] = 0x0007;
		w[2] = 0x007F;
		PutWords(w, 3, 4, NativeMax());
		for (Map.Entry<String, Integer> bit : DCO_BITS.entrySet())
			w[7] |= Bit(bit.getKey(), bit.getValue());
		return Sector(w);
	}

	/** The SMART data sector (30 entries of 12 bytes from offset 2) or the threshold sector. */
	private byte[] SmartSector(boolean thresholds)
	{
		byte[] sector = new byte[512];
		sector[0] = 0x10;
		TreeMap<Integer, String[]> attributes = new TreeMap<>();
		for (String key : __Settings.stringPropertyNames())
			if (key.startsWith("smart."))
				attributes.put(Integer.parseInt(key.substring(6)), Setting(key).split(","));
		int entry = 2;
		for (Map.Entry<Integer, String[]> attribute : attributes.entrySet())
		{
			if (entry > 2 + 29 * 12)
				break;
			String[] v = attribute.getValue();
			sector[entry] = (byte) (int) attribute.getKey();
			if (thresholds)
				sector[entry + 1] = (byte) Integer.parseInt(v[2].trim());
			else
			{
				sector[entry + 1] = 0x03;
				sector[entry + 3] = (byte) Integer.parseInt(v[0].trim());
				sector[entry + 4] = (byte) Integer.parseInt(v[1].trim());
				long raw = Long.parseLong(v[3].trim());
				for (int i = 0; i < 6; i++)
					sector[entry + 5 + i] = (byte) (raw >> 8 * i);
			}
			entry += 12;
		}
		sector[511] = (byte) -Sum(sector, 511);
		return sector;
	}

	// Helpers

	private boolean Answering()
	{
		return __Powered && !__Hung;
	}

	private int Ok()
	{
		__Status = READY;
		__Error = 0;
		return READY;
	}

	private int Fail(int error)
	{
		__Status = READY | ERR;
		__Error = error;
		return __Status | error << 8;
	}

	private int Transfer(byte[] data, byte[] sector)
	{
		if (data == null || data.length < 512)
			return Fail(ABRT);
		System.arraycopy(sector, 0, data, 0, 512);
		return Ok();
	}

	/** The highest LBA: the image's last sector, or lower when a DCO SET limits it. */
	private long NativeMax()
	{
		return Math.min(__Sectors - 1, Long.parseLong(__Settings.getProperty("dco.maxLba", Long.toString(Long.MAX_VALUE))));
	}

	/** A feature the drive has and no DCO SET removed. */
	private boolean Has(String feature)
	{
		return Boolean.parseBoolean(Setting(feature)) && !Arrays.asList(__Settings.getProperty("dco.off", "").split(",")).contains(feature);
	}

	private int Bit(String feature, int bit)
	{
		return Has(feature) ? 1 << bit : 0;
	}

	private String Setting(String key)
	{
		return __Settings.getProperty(key, "").trim();
	}

	private void Store(String key, long value)
	{
		__Settings.setProperty(key, Long.toString(value));
		Save();
	}

	private void Save()
	{
		try (Writer writer = Files.newBufferedWriter(__Sidecar, StandardCharsets.UTF_8))
		{
			__Settings.store(writer, "Image drive state (Hardware.ImageDrive)");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private List<long[]> Ranges(String key)
	{
		List<long[]> ranges = new ArrayList<>();
		for (String part : Setting(key).split(","))
		{
			if (part.isBlank())
				continue;
			String[] ends = part.trim().split("-");
			ranges.add(new long[] { Long.parseLong(ends[0].trim()), Long.parseLong(ends[ends.length - 1].trim()) });
		}
		return ranges;
	}

	/** The first LBA of lba..lba+count-1 that lies in one of the ranges, or -1. */
	private static long First(List<long[]> ranges, long lba, int count)
	{
		long first = -1;
		for (long[] range : ranges)
		{
			long from = Math.max(range[0], lba);
			if (from <= Math.min(range[1], lba + count - 1) && (first < 0 || from < first))
				first = from;
		}
		return first;
	}

	private static long Lba(byte[] lo, byte[] hi)
	{
		long lba = (lo[3] & 0xFF) | (lo[4] & 0xFF) << 8 | (long) (lo[5] & 0xFF) << 16;
		if (hi == null)
			return lba | (long) (lo[6] & 0x0F) << 24;
		return lba | ((hi[3] & 0xFF) | (hi[4] & 0xFF) << 8 | (long) (hi[5] & 0xFF) << 16) << 24;
	}

	private static void PutLba(byte[] lo, byte[] hi, long lba)
	{
		lo[3] = (byte) lba;
		lo[4] = (byte) (lba >> 8);
		lo[5] = (byte) (lba >> 16);
		if (hi == null)
			lo[6] = (byte) ((lo[6] & 0xF0) | (lba >> 24 & 0x0F));
		else
		{
			hi[3] = (byte) (lba >> 24);
			hi[4] = (byte) (lba >> 32);
			hi[5] = (byte) (lba >> 40);
		}
	}

	private static void PutWords(short[] words, int first, int count, long value)
	{
		for (int i = 0; i < count; i++)
			words[first + i] = (short) (value >> 16 * i);
	}

	/** ATA text: two characters per word, the first in the high byte, padded with spaces. */
	private static void Text(short[] words, int first, int count, String text)
	{
		byte[] chars = Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 2 * count);
		for (int i = 0; i < 2 * count; i++)
			chars[i] = i < text.length() ? chars[i] : (byte) ' ';
		for (int i = 0; i < count; i++)
			words[first + i] = (short) ((chars[2 * i] & 0xFF) << 8 | (chars[2 * i + 1] & 0xFF));
	}

	/** Little-endian words with the integrity word (signature A5h and checksum) in word 255. */
	private static byte[] Sector(short[] words)
	{
		ByteBuffer sector = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (short word : words)
			sector.putShort(word);
		byte[] bytes = sector.array();
		bytes[510] = (byte) 0xA5;
		bytes[511] = (byte) -Sum(bytes, 511);
		return bytes;
	}

	private static int Sum(byte[] bytes, int length)
	{
		int sum = 0;
		for (int i = 0; i < length; i++)
			sum += bytes[i];
		return sum & 0xFF;
	}
}
