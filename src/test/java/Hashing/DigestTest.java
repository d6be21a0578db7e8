/*
 * Checks Digest and ChecksumCalculator for every HashType against the JDK's MessageDigest over
 * 300000 seeded random bytes. Expected picks the JDK algorithm by the type's ordinal in NAMES and
 * returns the lowercase hex digest of the bytes from `from` up to, but not including, `to`. The
 * loop feeds the data in pieces through a heap array and direct buffers, reads a final digest part
 * way, keeps updating, then resumes a new Digest from the saved state.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Hashing.Calculators.ChecksumCalculator;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import org.junit.jupiter.api.Test;

class DigestTest
{
    /**
     * The order must follow HashType's constants, because Expected indexes this array by ordinal.
     */
    static final String[] NAMES = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-256" };

    static String Expected(final HashType type, final byte[] data, final int from, final int to) throws Exception
    {
        final MessageDigest md = MessageDigest.getInstance(NAMES[type.ordinal()]);
        // The length is to - from, so `to` is exclusive: Expected(type, data, 0, 200000) hashes
        // bytes 0 to 199999.
        md.update(data, from, to - from);
        return HexFormat.of().formatHex(md.digest());
    }

    @Test
    void EveryTypeHashesInPartsReadsMidStreamAndResumes() throws Exception
    {
        final byte[] data = new byte[300000];
        new Random(1).nextBytes(data);
        for (final HashType type : HashType.values())
        {
            final Digest digest = new Digest(type);
            digest.Update(Arrays.copyOfRange(data, 0, 1000), 1000);
            final ByteBuffer direct = ByteBuffer.allocateDirect(200000);
            direct.put(data, 1000, 199000);
            digest.UpdateByteBuffer(direct, 199000);
            // The first two updates together cover bytes 0 to 199999, the range Expected hashes
            // here.
            assertEquals(Expected(type, data, 0, 200000), digest.GetFinalDigest(), type + " mid-stream");

            // The state is taken after GetFinalDigest, and the next assertion expects the same
            // digest to go on through byte 299999.
            final DigestState state = digest.GetState();
            digest.Update(Arrays.copyOfRange(data, 200000, 300000), 100000);
            assertEquals(Expected(type, data, 0, 300000), digest.GetFinalDigest(), type.UserString());

            final Digest resumed = new Digest(1, type);
            resumed.Resume(state);
            // The resumed digest is given only bytes 200000 to 299999, yet it must match the hash
            // of all 300000.
            resumed.UpdateByteBuffer(ByteBuffer.allocateDirect(100000).put(data, 200000, 100000), 100000);
            assertEquals(Expected(type, data, 0, 300000), resumed.GetFinalDigest(), type + " resumed");

            // A calculator fed an array.
            final ChecksumCalculator calculator = new ChecksumCalculator(2, type);
            calculator.start();
            calculator.Update(data, 1000);
            // A count of 1000 hashes only the first 1000 of the 300000 bytes.
            assertEquals(Expected(type, data, 0, 1000), calculator.GetChecksum(), type + " calculator");
            calculator.Stop();
        }
    }
}
