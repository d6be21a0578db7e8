package Common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charsets FindWords encodes each word in. A pattern stores its charset as the index, so the
 * order is fixed. Besides UTF-8 and US-ASCII only the wide encodings are listed, which never
 * encode an ASCII word to the same bytes as US-ASCII does.
 */
public enum HelperCharset
{
	UTF8(StandardCharsets.UTF_8),
	US_ASCII(StandardCharsets.US_ASCII),
	UTF16LE(StandardCharsets.UTF_16LE),
	UTF16BE(StandardCharsets.UTF_16BE),
	UTF32LE(Charset.forName("UTF-32LE")),
	UTF32BE(Charset.forName("UTF-32BE"));

	private final Charset __Charset;

	HelperCharset(Charset charset)
	{
		__Charset = charset;
	}

	public static HelperCharset FromIndex(int index)
	{
		return values()[index];
	}

	public int Index()
	{
		return ordinal();
	}

	Charset Charset()
	{
		return __Charset;
	}
}
