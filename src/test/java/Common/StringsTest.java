package Common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class StringsTest
{
	@Test
	void EveryKeyCommandFacadePassesHasAText() throws Exception
	{
		String code = Files.readString(Path.of("001_MeltaNix/src/main/java/MeltaNix/Scripts/CommandFacade.java"));
		Matcher m = Pattern.compile("(?:Get|WithKey|DefaultString|stringKey =) ?\\(?\"([^\"]+)\"").matcher(code);
		Properties texts = new Properties();
		texts.load(Strings.class.getResourceAsStream("Strings.properties"));
		int keys = 0;
		for (; m.find(); keys++)
			assertTrue(texts.containsKey(m.group(1)), m.group(1));
		assertTrue(keys > 90);
		assertEquals("main: startLba must not be negative, not -1", String.format(Strings.Get("LbaIsNegative"), "main", "startLba", -1));
	}
}
