package Common;

import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What a script command returns: a status (its DiskResult; OK only for DiskResult.Ok) and the
 * values the command produced: NumberResult, TextResult, StringsResult, BlocksResult and
 * BytesResult. The setters return this so they can be chained; the DeepCopy ones keep their own
 * copy of the caller's list.
 */
public class Result
{
	/** Shared results; a command that assigns them and then sets a value changes the shared one. */
	public static final Result OK = new Result(true);
	public static final Result Error = new Result(false);

	private final DiskResult __DiskResult;
	/** Data the result was built from; SetBytesResult() turns it into BytesResult. */
	private byte[] __Data;
	private Long __Number;
	private String __Text;
	private String[] __Strings;
	private Block[] __Blocks;
	private byte[] __Bytes;
	private long __ElapsedMilliseconds;

	public Result(boolean ok)
	{
		this(ok ? DiskResult.Ok : DiskResult.Error);
	}

	public Result(DiskResult result)
	{
		__DiskResult = result;
	}

	/**
	 * Takes the status and any returned bytes of resultWithData; null (the I/O threw) gives a
	 * failed Result.
	 */
	public Result(DiskResultWithData resultWithData)
	{
		this(resultWithData == null ? DiskResult.Error : resultWithData.DiskResult());
		if (resultWithData != null && resultWithData.Data() != null)
		{
			__Data = new byte[resultWithData.IntegerSubresult()];
			System.arraycopy(resultWithData.Data(), 0, __Data, 0, __Data.length);
		}
	}

	/**
	 * Copies bytesCount bytes from the start of buffer at once, so the buffer may be handed back
	 * afterwards; its position is left as it is. The register image is not kept.
	 */
	public Result(DiskResult result, byte[] registers, ByteBuffer buffer, int bytesCount)
	{
		this(result);
		__Data = new byte[bytesCount];
		buffer.get(0, __Data);
	}

	public boolean OK()
	{
		return __DiskResult == DiskResult.Ok;
	}

	public boolean Error()
	{
		return !OK();
	}

	public DiskResult DiskResult()
	{
		return __DiskResult;
	}

	public long Number()
	{
		return __Number == null ? 0 : __Number;
	}

	public byte[] Bytes()
	{
		return __Bytes;
	}

	public Result SetNumberResult(long value)
	{
		__Number = value;
		return this;
	}

	public Result SetTextResult(String text)
	{
		__Text = text;
		return this;
	}

	public Result SetStringsResult(String[] strings)
	{
		__Strings = strings;
		return this;
	}

	public Result SetStringsResultDeepCopy(List<String> strings)
	{
		__Strings = strings.toArray(new String[0]);
		return this;
	}

	public Result SetBlocksResultDeepCopy(Block[] blocks)
	{
		__Blocks = blocks.clone();
		return this;
	}

	public Result SetBlocksResultDeepCopy(List<Block> blocks)
	{
		__Blocks = blocks.toArray(new Block[0]);
		return this;
	}

	public Result SetBytesResult(byte[] bytes)
	{
		__Bytes = bytes == null ? null : bytes.clone();
		return this;
	}

	/**
	 * Makes the data this Result was built from its BytesResult.
	 */
	public Result SetBytesResult()
	{
		__Bytes = __Data;
		return this;
	}

	public void SetElapsedTime(long time, TimeUnit unit)
	{
		__ElapsedMilliseconds = unit.toMillis(time);
	}

	/**
	 * The status, then the number on the same line; text, strings and blocks follow one per line,
	 * e.g. "OK, 2\n[100, 3]\n[200, 1]".
	 */
	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder(OK() ? "OK" : __DiskResult.name());
		if (__Number != null)
			text.append(", ").append(__Number);
		if (__Bytes != null)
			text.append(", ").append(__Bytes.length).append(" bytes");
		List<Object> lines = new ArrayList<Object>();
		if (__Text != null)
			lines.add(__Text);
		if (__Strings != null)
			lines.addAll(Arrays.asList(__Strings));
		if (__Blocks != null)
			lines.addAll(Arrays.asList(__Blocks));
		for (Object line : lines)
			text.append('\n').append(line);
		return text.toString();
	}
}
