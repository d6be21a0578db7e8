/*
 * Tests HashEngine over 24 seeded random sectors of 512 bytes. It covers linear checksums across
 * several buffers, SHA-1 segments cut at multiples of the segment size 8, and rollback of one
 * update. Feed hands the engine a copy of chosen sectors along with an error flag. Segment renders
 * a flushed segment as "first-last", adds "e" when it is marked as an error, and says whether its
 * checksum equals the SHA-1 of exactly its sectors.
 */
package Hashing;

import static Hashing.DigestTest.Expected;
import static org.junit.jupiter.api.Assertions.assertEquals;

import Common.Block;
import Common.Buffers.CopyBuffer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;
import org.junit.jupiter.api.Test;

class HashEngineTest
{
    final byte[] __Data = new byte[24 * 512];

    HashEngineTest()
    {
        new Random(2).nextBytes(__Data);
    }

    // Hands sectors lba .. lba+count-1 of __Data to the engine in a buffer of their own.
    void Feed(final HashEngine engine, final long lba, final int count, final boolean error)
    {
        final CopyBuffer buffer = new CopyBuffer(count * 512);
        // For lba 6 and count 6 this copies bytes 3072 to 6143.
        buffer.FillBuffer(Arrays.copyOfRange(__Data, (int)lba * 512, ((int)lba + count) * 512));
        engine.Update(buffer, new Block(lba, count), error);
    }

    // The segment's range and error mark, and whether its checksum is the digest of its sectors.
    String Segment(final ChecksumSegment segment) throws Exception
    {
        // LastLBA is inclusive, so one is added before scaling: segment 0-7 is compared with the
        // hash of bytes 0 to 4095.
        return segment.LBA() + "-" + segment.LastLBA() + (segment.Error() ? "e " : " ")
                + segment.Checksum().equals(Expected(HashType.htSHA1, __Data, (int)segment.LBA() * 512, ((int)segment.LastLBA() + 1) * 512));
    }

    @Test
    void LinearHashesOverRunOfBuffers() throws Exception
    {
        final HashEngine engine = new HashEngine(EnumSet.of(HashType.htMD5, HashType.htSHA256, HashType.htSHA512), 0, false, true);
        engine.Start();
        for (int lba = 0; lba < 24; lba += 6)
        {
            Feed(engine, lba, 6, false);
        }
        for (final HashType type : EnumSet.of(HashType.htMD5, HashType.htSHA256, HashType.htSHA512))
        {
            // Each type must equal the hash of all 12288 bytes, so the four 6-sector buffers must
            // be joined in order.
            assertEquals(Expected(type, __Data, 0, __Data.length), engine.GetChecksum(type));
        }
        engine.Stop();
    }

    @Test
    void SegmentsSplitAtMultiplesOfSegmentSize() throws Exception
    {
        final HashEngine engine = new HashEngine(EnumSet.of(HashType.htSHA1), 8, true, false);
        engine.Start();
        Feed(engine, 0, 6, false);
        Feed(engine, 6, 6, true);
        final ChecksumSegment[] first = engine.FlushSegments(false);
        assertEquals(1, first.length);
        // After sectors 0 to 11 only 0-7 is complete, and 8-11 stays open. It carries the error
        // mark because sectors 6 and 7 came from the buffer fed with the error flag.
        assertEquals("0-7e true", Segment(first[0]));
        Feed(engine, 12, 6, false);
        // Sectors 18 and 19 are never fed, and the new segment at 20 closes the open one at 17,
        // which gives 16-17.
        engine.StartNewHashSegment(new Block(20, 4));
        Feed(engine, 20, 4, false);
        final ChecksumSegment[] rest = engine.FlushSegments(false);
        assertEquals(3, rest.length);
        assertEquals("8-15e true", Segment(rest[0]));
        assertEquals("16-17 true", Segment(rest[1]));
        assertEquals("20-23 true", Segment(rest[2]));
        // Without linear calculators a rollback still restores the last calculated sector.
        engine.RollbackState();
        // Rolling back drops the 20-23 update, so 17 is again the last sector.
        assertEquals(17, engine.GetLastCalculatedSector());
        engine.Stop();
    }

    @Test
    void RollbackUndoesLastUpdateOnly() throws Exception
    {
        final HashEngine engine = new HashEngine(EnumSet.of(HashType.htSHA1), 8, true, true);
        engine.Start();
        Feed(engine, 0, 6, false);
        final byte[] good = Arrays.copyOfRange(__Data, 6 * 512, 12 * 512);
        // Sectors 6 to 11 are overwritten with 0x5a before the errored feed, so any trace of that
        // update would spoil the SHA-1 checked below.
        Arrays.fill(__Data, 6 * 512, 12 * 512, (byte)0x5a);
        Feed(engine, 6, 6, true);
        engine.RollbackState();
        // The engine is back at sector 5, the end of the first feed.
        assertEquals(5, engine.GetLastCalculatedSector());
        System.arraycopy(good, 0, __Data, 6 * 512, good.length);
        Feed(engine, 6, 6, false);
        assertEquals(Expected(HashType.htSHA1, __Data, 0, 12 * 512), engine.GetChecksum(HashType.htSHA1));
        final ChecksumSegment[] segments = engine.FlushSegments(true);
        // Flushing with true also returns the unfinished 8-11. Neither segment keeps the error
        // mark of the update that was rolled back.
        assertEquals(2, segments.length);
        assertEquals("0-7 true", Segment(segments[0]));
        assertEquals("8-11 true", Segment(segments[1]));
        engine.Stop();
    }
}
