package talvodor.Encase;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;

/**
 * Checks that the segment header serialises to its fixed 13 bytes and that a section descriptor
 * serialises to 76 bytes: a 16-byte type, a little-endian next-section offset, 48 zero bytes, and
 * an Adler-32 over the first 72 bytes.
 */
class SegmentFileTest
{
	@Test
	void SerialisesSegmentHeaderAndSectionDescriptorWithAdler32()
	{
		assertArrayEquals(new byte[] { 'E', 'V', 'F', 9, 13, 10, (byte) 0xff, 0, 1, 1, 0, 0, 0 }, new SegmentFile().Serialize());

		byte[] type = Arrays.copyOf("header".getBytes(), 16);
		SectionDescriptor d = new SectionDescriptor(type);
		d.SetNextSectionOffset(0x0102030405L);
		d.CalculateCrc();
		byte[] b = d.Serialize();
		ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(16 + 8 + 8 + 40 + 4, b.length);
		assertArrayEquals(type, Arrays.copyOf(b, 16));
		assertEquals(0x0102030405L, in.getLong(16));
		assertArrayEquals(new byte[8 + 40], Arrays.copyOfRange(b, 24, 72));
		Adler32 adler = new Adler32();
		adler.update(b, 0, 72);
		assertEquals((int) adler.getValue(), in.getInt(72));
		assertArrayEquals(Arrays.copyOfRange(b, 72, 76), d.AdlerCRC());

		// The stored checksum is the one calculated last.
		d.SetNextSectionOffset(7);
		// The offset changed after CalculateCrc, yet the serialised checksum is still the earlier
		// one.
		assertEquals((int) adler.getValue(), ByteBuffer.wrap(d.Serialize()).order(ByteOrder.LITTLE_ENDIAN).getInt(72));
	}
}
