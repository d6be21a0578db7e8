package Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The texts of script messages by key, read once from Strings.properties (UTF-8) beside this
 * class. A text given arguments carries one format specifier per argument its callers pass.
 */
public final class Strings
{
	private static final Properties __Texts = Load();

	private Strings()
	{
	}

	private static Properties Load()
	{
		Properties texts = new Properties();
		try (InputStream stream = Strings.class.getResourceAsStream("Strings.properties"))
		{
			texts.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return texts;
	}

	/**
	 * The text for key; an unknown key is returned as it is.
	 */
	public static String Get(String key)
	{
		return __Texts.getProperty(key, key);
	}
}
