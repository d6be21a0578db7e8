package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Conversions and small utilities shared by the unit: number and hex text, byte order, charsets,
 * pattern fill, sleeping and shell commands.
 */
public final class Helper
{
	public static final int CharsetCount = HelperCharset.values().length;

	/** Hash object indexes reserved per channel, room for one per hash algorithm. */
	private static final int HASH_INDEXES_PER_CHANNEL = 8;

	private static final BaseEncoding HEX = BaseEncoding.base16();
	private static final BaseEncoding HEX_WITH_SPACES = HEX.withSeparator(" ", 2);

	private Helper()
	{
	}

	/**
	 * Sleeps the whole time even when interrupted; the interrupt is kept for the caller.
	 */
	public static void ThreadSleep(int milliseconds)
	{
		Uninterruptibles.sleepUninterruptibly(milliseconds, TimeUnit.MILLISECONDS);
	}

	/**
	 * A number for log lines, with thousands grouped: 1234567 gives "1,234,567".
	 */
	public static String Fs(long value)
	{
		return String.format(Locale.ROOT, "%,d", value);
	}

	public static int ToUByte(byte value)
	{
		return value & 0xFF;
	}

	public static long ToUInt(int value)
	{
		return value & 0xFFFFFFFFL;
	}

	public static long ToUInt(short value)
	{
		return value & 0xFFFF;
	}

	public static boolean IsValidStartIndexForArray(long startIndex, int length)
	{
		return startIndex >= 0 && startIndex < length;
	}

	/*
	 * The byte-order converters use the first 8, 4 or 2 bytes of the array, or all of it when it
	 * is shorter: {1, 2} gives 0x0201 little-endian and 0x0102 big-endian.
	 */
	public static long ConvertToLong(byte[] bytes)
	{
		return FromBytes(bytes, 8, false);
	}

	public static long ConvertToLongBigEndian(byte[] bytes)
	{
		return FromBytes(bytes, 8, true);
	}

	public static int ConvertToInt(byte[] bytes)
	{
		return (int) FromBytes(bytes, 4, false);
	}

	public static int ConvertToIntBigEndian(byte[] bytes)
	{
		return (int) FromBytes(bytes, 4, true);
	}

	public static short ConvertToShort(byte[] bytes)
	{
		return (short) FromBytes(bytes, 2, false);
	}

	public static short ConvertToShortBigEndian(byte[] bytes)
	{
		return (short) FromBytes(bytes, 2, true);
	}

	private static long FromBytes(byte[] bytes, int size, boolean bigEndian)
	{
		int count = Math.min(size, bytes.length);
		long value = 0;
		for (int i = 0; i < count; i++)
		{
			if (bigEndian)
				value = (value << 8) | (bytes[i] & 0xFF);
			else
				value |= (long) (bytes[i] & 0xFF) << (8 * i);
		}
		return value;
	}

	/**
	 * Builds an array of elementType, so the result can be cast to e.g. Block[].
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] ConvertToArray(List<? extends T> list, Class<T> elementType)
	{
		return list.toArray((T[]) Array.newInstance(elementType, list.size()));
	}

	public static boolean AnyNull(Object[] objects)
	{
		return Arrays.asList(objects).contains(null);
	}

	public static String BlocksToText(Block[] blocks)
	{
		return Joiner.on("\r\n").join(blocks);
	}

	/** Upper-case hex digits without separators: {0x0A, 0xFF} gives "0AFF". */
	public static String BytesToHexString(byte[] data)
	{
		return ConvertBytesToHexString(data, true);
	}

	public static String ConvertBytesToHexString(byte[] data, boolean upperCase)
	{
		return (upperCase ? HEX : HEX.lowerCase()).encode(data);
	}

	/**
	 * A hex dump, 16 bytes a line: offset, the bytes in hex and the printable ASCII characters.
	 */
	public static String BytesToHexView(byte[] data)
	{
		StringBuilder view = new StringBuilder();
		for (int offset = 0; offset < data.length; offset += 16)
		{
			byte[] line = Arrays.copyOfRange(data, offset, Math.min(offset + 16, data.length));
			StringBuilder ascii = new StringBuilder();
			for (byte b : line)
				ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
			if (offset > 0)
				view.append("\r\n");
			view.append(String.format("%08X  %-47s  %s", offset, HEX_WITH_SPACES.encode(line), ascii));
		}
		return view.toString();
	}

	/**
	 * The bytes from position to limit as "41 42 43"; the buffer's position is not moved.
	 */
	public static String ConvertByteBufferToHexStringWithSpaces(ByteBuffer buffer)
	{
		ByteBuffer copy = buffer.duplicate();
		byte[] bytes = new byte[copy.remaining()];
		copy.get(bytes);
		return HEX_WITH_SPACES.encode(bytes);
	}

	/**
	 * Turns text into the hex digits of its UTF-8 bytes ("AB" gives "4142"), the form the Compare
	 * and Erase workers take patterns in.
	 */
	public static String ConvertStringToHexString(String text)
	{
		return HEX.encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encodes text in charset; a character the charset cannot encode throws.
	 */
	public static ByteBuffer ConvertStringToByteBuffer(String text, HelperCharset charset) throws CharacterCodingException
	{
		return charset.Charset().newEncoder().encode(CharBuffer.wrap(text));
	}

	/**
	 * Decodes the bytes from position to limit, or gives null when they are not valid in charset.
	 * The buffer's position is not moved, so the same match can be decoded again.
	 */
	public static String ConvertByteBufferToString(ByteBuffer buffer, HelperCharset charset)
	{
		try
		{
			return charset.Charset().newDecoder().decode(buffer.duplicate()).toString();
		}
		catch (CharacterCodingException e)
		{
			return null;
		}
	}

	/**
	 * Decodes every byte as one ISO-8859-1 character; the buffer's position is not moved.
	 */
	public static String ConvertByteBufferToStringExtendedASCII(ByteBuffer buffer)
	{
		return StandardCharsets.ISO_8859_1.decode(buffer.duplicate()).toString();
	}

	public static String GetCharsetName(HelperCharset charset)
	{
		return charset.Charset().name();
	}

	/** The number of decimal digits (and sign) of value. */
	public static int CalculateNumberCount(long value)
	{
		return Long.toString(value).length();
	}

	/**
	 * Writes the decimal ASCII digits of value from index 0 and clears the rest of the array.
	 */
	public static void ConvertLongToStringBytes(long value, byte[] destination)
	{
		byte[] digits = Long.toString(value).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(digits, 0, destination, 0, digits.length);
		Arrays.fill(destination, digits.length, destination.length, (byte) 0);
	}

	/**
	 * Fills block.Count() sectors of the buffer, each starting the pattern anew. The pattern is
	 * hex digits; an odd last digit is a byte of its own, so "0A1" repeats 0x0A, 0x01.
	 */
	public static void FillCopyBufferWithPattern(CopyBuffer buffer, Block block, int sectorSize, FillType type,
			String pattern)
	{
		Preconditions.checkArgument(type == FillType.Pattern, type);
		byte[] bytes = new byte[(pattern.length() + 1) / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(pattern.substring(2 * i, Math.min(2 * i + 2, pattern.length())), 16);

		byte[] sector = new byte[sectorSize];
		for (int i = 0; i < sectorSize; i++)
			sector[i] = bytes[i % bytes.length];
		for (int i = 0; i < block.Count(); i++)
			buffer.Buffer().put(i * sectorSize, sector);
	}

	/**
	 * count hash object indexes for the channel, apart from every other channel's.
	 */
	public static int[] DeriveIndexes(int channelUniqueIndex, int count)
	{
		Preconditions.checkArgument(count <= HASH_INDEXES_PER_CHANNEL, count);
		int[] indexes = new int[count];
		for (int i = 0; i < count; i++)
			indexes[i] = channelUniqueIndex * HASH_INDEXES_PER_CHANNEL + i;
		return indexes;
	}

	public static DiskResultWithData ConvertToDiskResultWithData(ATAResultWithData result)
	{
		DiskResult diskResult = result.IsOK() ? DiskResult.Ok
				: result.IsTimeout() ? DiskResult.Timeout
				: result.Result() == ATAResult.ataUserAborted ? DiskResult.Aborted : DiskResult.Error;
		DiskResultWithData converted = DiskResultWithData.Create(diskResult, 0);
		converted.SetLongResult(result.LBA());
		return converted;
	}

	/**
	 * Runs command through sh -c, so redirections work, and waits for it; a failure is logged.
	 * Under a stand-in root for the OS (Hardware.Linux) the stand-in runs it.
	 */
	public static void RunShellCommand(String command)
	{
		if (Hardware.Linux.RunShellCommand(command))
			return;
		try
		{
			Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int exitCode = process.waitFor();
			if (exitCode != 0)
				AtolaLogger.WriteWarning("RunShellCommand: \"" + command + "\" exited with " + exitCode + ": " + output.trim());
		}
		catch (IOException e)
		{
			AtolaLogger.WriteError(e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			AtolaLogger.WriteError(e);
		}
	}
}
