package Common;

import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import org.junit.jupiter.api.Test;

class HelperTest
{
	@Test
	void TextPatternFillsEverySectorFromItsStart()
	{
		String hex = Helper.ConvertHexStringToAsciiString("ABC");
		assertEquals("414243", hex);
		CopyBuffer buffer = new CopyBuffer(1024);
		Helper.FillCopyBufferWithPattern(buffer, new Block(0, 2), 512, FillType.Pattern, hex);
		ByteBuffer b = buffer.Buffer();
		assertEquals('A', b.get(510)); // 510 = 170 * 3
		assertEquals('B', b.get(511));
		assertEquals('A', b.get(512));
		assertEquals(0, b.position());
	}

	@Test
	void OddHexDigitIsAByteOfItsOwn()
	{
		CopyBuffer buffer = new CopyBuffer(512);
		Helper.FillCopyBufferWithPattern(buffer, new Block(0, 1), 512, FillType.Pattern, "0A1");
		assertEquals(0x0A, buffer.Buffer().get(0));
		assertEquals(0x01, buffer.Buffer().get(1));
		assertEquals(0x0A, buffer.Buffer().get(2));
	}

	@Test
	void DecodingLeavesTheMatchBufferAsItWas() throws CharacterCodingException
	{
		ByteBuffer match = Helper.ConvertStringToByteBuffer("d\u00e9j\u00e0", HelperCharset.UTF8);
		assertEquals(6, match.remaining());
		assertEquals("d\u00e9j\u00e0", Helper.ConvertByteBufferToString(match, HelperCharset.UTF8));
		assertNull(Helper.ConvertByteBufferToString(match, HelperCharset.US_ASCII));
		assertEquals("64 C3 A9 6A C3 A0", Helper.ConvertByteBufferToHexStringWithSpaces(match));
		assertEquals(6, match.remaining());
		assertThrows(CharacterCodingException.class,
				() -> Helper.ConvertStringToByteBuffer("\u00e9", HelperCharset.US_ASCII));
	}

	@Test
	void ConvertToArrayGivesTypedArray()
	{
		Object blocks = Helper.ConvertToArray(java.util.List.of(new Block(1, 1)), Block.class);
		assertEquals(1, ((Block[]) blocks).length);
	}
}
