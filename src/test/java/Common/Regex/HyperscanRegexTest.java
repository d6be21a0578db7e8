package Common.Regex;

import static org.junit.jupiter.api.Assertions.*;

import Common.Native;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HyperscanRegexTest
{
	private static ByteBuffer Chunk(String s)
	{
		final byte[] bytes= s.getBytes(StandardCharsets.US_ASCII);
		return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
	}

	@Test
	void StreamMatchesAcrossChunksAndStopsOnRequest() throws Exception
	{
		final List<String> matches= new ArrayList<>();
		final HyperscanCallback[] callbacks= new HyperscanCallback[3];
		for( int i=0; i< 3; i++ )
		{
			final int pattern= i;
			// The third "abc" asks the scanner to stop.
			callbacks[i]= (from, to)-> matches.add(pattern+ ":"+ from+ "-"+ to) && pattern== 0 && from== 26;
		}
		final HyperscanExpressionExtensions[] ext= HyperscanExpressionExtensions.Empty(3);
		ext[1]= new HyperscanExpressionExtensions(20, 0, 0, 0, 0); // matches must end at 20 or later
		ext[2]= new HyperscanExpressionExtensions(0, 0, 0, 1, 0); // one edit allowed
		// Start of match for the first two, caseless for the second.
		final int[] flags= {0x100, 0x100| 1, 0};
		// The stand-in's table of live databases, scratches and streams.
		final Field hs= Native.class.getDeclaredField("__Hs");
		hs.setAccessible(true);
		final int handles= ((Map<?, ?>) hs.get(null)).size();
		try( HyperscanRegex re= HyperscanRegex.Create(new String[]{"abc", "X\\d+Y", "hello"}, callbacks, ext, flags) )
		{
			re.Feed(Chunk("zzabczzzab"), false);
			re.Feed(Chunk("cx12yhallo"), false);
			final HyperscanTerminatedException stop= assertThrows(HyperscanTerminatedException.class,
					()-> re.Feed(Chunk("zzx9Yzabczzabc"), true));
			assertNotNull(stop);
		}
		// "abc" spans the first two chunks; "x12y" ends before offset 20; "hallo" is one edit from
		// "hello" (no start of match asked, so from is 0); nothing after the stop is reported.
		assertEquals(List.of("0:2-5", "0:8-11", "2:0-20", "1:22-25", "0:26-29"), matches);
		assertEquals(handles, ((Map<?, ?>) hs.get(null)).size(), "all freed on close");
	}

	@Test
	void CompileErrorAndQuantifierCheckAreReported()
	{
		final HyperscanCallback none= (from, to)-> false;
		HyperscanException e= assertThrows(HyperscanException.class,
				()-> HyperscanRegex.Create(new String[]{"ok", "a(b"}, new HyperscanCallback[]{none, none}, null, null).Compile());
		assertEquals(1, e.Error().Expression());
		assertFalse(e.Error().Message().isEmpty());

		e= assertThrows(HyperscanException.class, ()-> HyperscanRegex.Create("a{10,1011}", none, null, 0).Compile());
		assertEquals("Too large quantifier.", e.Error().Message());
		assertEquals(0, e.Error().Expression());
		assertThrows(HyperscanException.class, ()-> HyperscanRegex.Create("a{1001}", none, null, 0).CheckQuantifiers());
		assertDoesNotThrow(()-> HyperscanRegex.Create("a{10,1010}b{1000}c{5000,}", none, null, 0).CheckQuantifiers());
	}
}
