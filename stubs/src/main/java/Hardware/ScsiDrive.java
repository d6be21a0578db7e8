package Hardware;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SCSI side of a disk (hardware): the SAS host adapter's or the USB bridge's
 * translation of SCSI commands to the ATA drive behind it (an ImageDrive), as SAT does: TEST UNIT
 * READY, INQUIRY, READ CAPACITY (10)/(16), READ and WRITE (10)/(16), START STOP UNIT (stop:
 * STANDBY IMMEDIATE; start: SET FEATURES spin-up), LOG SENSE of the informational exceptions page,
 * and ATA PASS-THROUGH as far as the bridge passes it: "sat16" passes (16) and (12), "sat12" only
 * (12), "none" (a flash drive's controller) no ATA at all.
 *
 * Execute returns the SCSI status (GOOD, or CHECK CONDITION with sense data: fixed format, or
 * descriptor format with the ATA Status Return descriptor for ATA PASS-THROUGH), NO_DEVICE when
 * the drive has no power or is detached, TIMEOUT when it hangs.
 */
public class ScsiDrive
{
	public static final int GOOD = 0, CHECK_CONDITION = 2, NO_DEVICE = -1, TIMEOUT = -2;

	private final ImageDrive __Drive;
	private final String __Bridge;
	private final boolean __Removable;
	/** Stopped by START STOP UNIT: not ready until started again. */
	private boolean __Stopped;

	public ScsiDrive(ImageDrive drive, String bridge, boolean removable)
	{
		__Drive = drive;
		__Bridge = bridge;
		__Removable = removable;
	}

	public ImageDrive Drive()
	{
		return __Drive;
	}

	public synchronized int Execute(byte[] cdb, ByteBuffer data, byte[] sense)
	{
		int state = __Drive.Status() & 0xFF;
		if (state == 0xFF)
			return NO_DEVICE;
		if (state == 0x80)
			return TIMEOUT;
		int op = cdb[0] & 0xFF;
		// A stopped unit, or a drive that powered up in standby (PUIS), waits for START STOP UNIT.
		if ((__Stopped || PuisStandby()) && op != 0x12 && op != 0x1B && op != 0x85 && op != 0xA1)
			return Sense(sense, 0x02, 0x04, 0x02);
		switch (op)
		{
		case 0x00:
			return GOOD;
		case 0x12:
			return (cdb[1] & 1) != 0 ? Sense(sense, 0x05, 0x24, 0) : Put(data, Inquiry());
		case 0x25: case 0x9E:
			long last = SectorCount() - 1;
			ByteBuffer capacity = ByteBuffer.allocate(op == 0x25 ? 8 : 32);
			if (op == 0x25)
				capacity.putInt((int) Math.min(last, 0xFFFFFFFFL));
			else
				capacity.putLong(last);
			return Put(data, capacity.putInt(512).array());
		case 0x28: case 0x88: case 0x2A: case 0x8A:
			ByteBuffer c = ByteBuffer.wrap(cdb);
			boolean ten = op == 0x28 || op == 0x2A;
			long lba = ten ? c.getInt(2) & 0xFFFFFFFFL : c.getLong(2);
			int count = ten ? c.getShort(7) & 0xFFFF : c.getInt(10);
			int code = op == 0x28 || op == 0x88 ? __Drive.Read(data, lba, count) : __Drive.Write(data, lba, count);
			if (code == ImageDrive.TIMEOUT)
				return TIMEOUT;
			int error = (code & 1) == 0 ? 0 : code >> 8 & 0xFF;
			// UNC is a medium error, IDNF an LBA out of range, anything else an aborted command.
			return error == 0 ? GOOD : error == 0x40 ? Sense(sense, 0x03, 0x11, 0) : error == 0x10 ? Sense(sense, 0x05, 0x21, 0) : Sense(sense, 0x0B, 0, 0);
		case 0x1B:
			__Stopped = (cdb[4] & 1) == 0;
			Ata(__Stopped ? 0xE0 : 0xEF, __Stopped ? 0 : 0x07, null);
			return GOOD;
		case 0x4D:
			return (cdb[2] & 0x3F) != 0x2F ? Sense(sense, 0x05, 0x24, 0) : Put(data, new byte[] { 0x2F, 0, 0, 8, 0, 0, 3, 4, 0, 0, Temperature(), 0 });
		case 0x85: case 0xA1:
			return PassThrough(cdb, data, sense);
		default:
			return Sense(sense, 0x05, 0x20, 0);
		}
	}

	/**
	 * ATA PASS-THROUGH: the registers of the CDB go to the drive; the output registers come back in
	 * the ATA Status Return descriptor when CK_COND asks for them or the command failed.
	 */
	private int PassThrough(byte[] c, ByteBuffer data, byte[] sense)
	{
		boolean twelve = (c[0] & 0xFF) == 0xA1;
		if (twelve ? __Bridge.equals("none") : !__Bridge.equals("sat16"))
			return Sense(sense, 0x05, 0x20, 0);
		boolean ext = !twelve && (c[1] & 1) != 0;
		byte[] lo = twelve ? new byte[] { 0, c[3], c[4], c[5], c[6], c[7], c[8], c[9] } : new byte[] { 0, c[4], c[6], c[8], c[10], c[12], c[13], c[14] };
		byte[] hi = new byte[] { 0, c[3], c[5], c[7], c[9], c[11], 0, 0 };
		byte[] buffer = null;
		if (data != null)
		{
			buffer = new byte[data.remaining()];
			data.duplicate().get(buffer);
		}
		int code = __Drive.Execute(lo, ext ? hi : null, buffer);
		if (code == ImageDrive.TIMEOUT)
			return TIMEOUT;
		if (buffer != null && (c[2] & 0x08) != 0)
			data.duplicate().put(buffer);
		boolean failed = (code & 1) != 0;
		if ((c[2] & 0x20) == 0 && !failed)
			return GOOD;
		byte[] descriptor = { 0x72, (byte) (failed ? 0x0B : 0x01), 0x00, 0x1D, 0, 0, 0, 14, 0x09, 0x0C, (byte) (ext ? 1 : 0), lo[1],
				hi[2], lo[2], hi[3], lo[3], hi[4], lo[4], hi[5], lo[5], lo[6], lo[7] };
		System.arraycopy(descriptor, 0, sense, 0, Math.min(descriptor.length, sense.length));
		return CHECK_CONDITION;
	}

	/** Standard INQUIRY data: vendor "ATA", product and revision from the drive's model and firmware. */
	private byte[] Inquiry()
	{
		byte[] identify = Identify();
		byte[] inquiry = new byte[36];
		inquiry[1] = (byte) (__Removable ? 0x80 : 0);
		inquiry[2] = 6;
		inquiry[3] = 2;
		inquiry[4] = 31;
		String text = String.format("%-8s%-16.16s%-4.4s", "ATA", Text(identify, 27, 20), Text(identify, 23, 4));
		System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, inquiry, 8, 28);
		return inquiry;
	}

	/** The drive's sector count from its identify data (words 100-103 with LBA48, else 60-61). */
	private long SectorCount()
	{
		ByteBuffer words = ByteBuffer.wrap(Identify()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		return (words.getShort(166) & 0x400) != 0 ? words.getLong(200) : words.getInt(120) & 0xFFFFFFFFL;
	}

	/** The most recent temperature: the raw value of SMART attribute 194, FFh when unknown. */
	private byte Temperature()
	{
		byte[] smart = new byte[512];
		if ((Ata(0xB0, 0xD0, smart) & 1) == 0)
			for (int entry = 2; entry < 362; entry += 12)
				if ((smart[entry] & 0xFF) == 194)
					return smart[entry + 5];
		return (byte) 0xFF;
	}

	/** Identify word 2 is 37C8h while the drive waits for its spin-up. */
	private boolean PuisStandby()
	{
		byte[] identify = Identify();
		return identify[4] == (byte) 0xC8 && identify[5] == 0x37;
	}

	private byte[] Identify()
	{
		byte[] identify = new byte[512];
		Ata(0xEC, 0, identify);
		return identify;
	}

	/** A 28-bit ATA command to the drive (the SMART signature in the LBA registers). */
	private int Ata(int command, int feature, byte[] data)
	{
		return __Drive.Execute(new byte[] { 0, (byte) feature, 1, 0, 0x4F, (byte) 0xC2, (byte) 0xA0, (byte) command }, null, data);
	}

	private static String Text(byte[] identify, int firstWord, int words)
	{
		byte[] text = new byte[2 * words];
		for (int i = 0; i < text.length; i++)
			text[i] = identify[2 * firstWord + (i ^ 1)];
		return new String(text, StandardCharsets.US_ASCII).trim();
	}

	private static int Put(ByteBuffer data, byte[] answer)
	{
		if (data != null)
			data.duplicate().put(answer, 0, Math.min(answer.length, data.remaining()));
		return GOOD;
	}

	/** CHECK CONDITION with fixed-format sense data. */
	private static int Sense(byte[] sense, int key, int asc, int ascq)
	{
		java.util.Arrays.fill(sense, (byte) 0);
		sense[0] = 0x70;
		sense[2] = (byte) key;
		sense[7] = 10;
		sense[12] = (byte) asc;
		sense[13] = (byte) ascq;
		return CHECK_CONDITION;
	}
}
