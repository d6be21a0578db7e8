/*
 * Wraps a native hash object slot, chosen by HashObjectIndex, in Java methods. Reset creates the
 * slot, Update and UpdateByteBuffer feed it, and GetState and Resume save and restore its internal
 * state. GetFinalDigest finalizes without losing progress by saving the state, finalizing, then
 * resuming. All native access goes through __Lock. Java monitors are reentrant, so GetFinalDigest
 * can call GetState and Resume while holding the lock. The hash type reaches native code as its
 * enum ordinal.
 */
package Hashing;

import Common.AtolaLogger;
import Common.Helper;
import Common.Native;

import java.nio.ByteBuffer;

public class Digest
{
    /**
     * Bytes stored beyond the digest size for non-SHA3 states. For example, a SHA-256 state is 32
     * + 16 = 48 bytes and an MD5 state is 16 + 16 = 32.
     */
    public static final int ADDITIONAL_STATE_BYTES = 16;
    /**
     * A SHA3-256 state is a fixed 204 bytes regardless of its 32-byte digest size.
     */
    private static final int SHA3_STATE_SIZE = 204;
    private int __HashObjectIndex;
    private HashType __Type;
    /**
     * Direct staging buffer for byte-array updates; at 2097152 bytes, it caps one Update call at 2
     * MiB.
     */
    private ByteBuffer __UpdateBuffer;
    private final Object __Lock = new Object();

    public Digest(final HashType type)
    {
        // Binds this digest to native slot 0.
        this(0, type);
        // This constructor allocates the 2 MiB staging buffer that Update(byte[], int) copies
        // into; with the two-argument constructor Update allocates it on first use.
        __UpdateBuffer = ByteBuffer.allocateDirect(2097152);
    }

    public Digest(final int HashObjectIndex, final HashType type)
    {
        if (HashObjectIndex < 0)
        {
            throw new IllegalArgumentException("hashObjectIndex");
        }
        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }
        __HashObjectIndex = HashObjectIndex;
        __Type = type;
        // Reset calls Native.Create, so the native object exists from construction on;
        // __UpdateBuffer is still null at this point.
        Reset();
    }

    private int TypeAsInt()
    {
        // Native code receives the ordinal, so reordering the HashType constants changes the value
        // it is passed.
        return __Type.ordinal();
    }

    private int GetStateSize()
    {
        final int retval;
        if (__Type == HashType.htSHA3_256)
        {
            retval = Digest.SHA3_STATE_SIZE;
        }
        else
        {
            retval = DigestSize() + Digest.ADDITIONAL_STATE_BYTES;
        }
        return retval;
    }

    public void Update(final byte[] CurrentBytes, final int CurrentSize)
    {
        synchronized (__Lock)
        {
            if (CurrentBytes == null)
            {
                throw new IllegalArgumentException("currentBytes");
            }
            if (__UpdateBuffer == null)
            {
                __UpdateBuffer = ByteBuffer.allocateDirect(2097152);
            }
            // The position is rewound on each call so the data always starts at offset 0; put
            // throws BufferOverflowException when CurrentSize exceeds the 2097152-byte capacity.
            __UpdateBuffer.position(0);
            __UpdateBuffer.put(CurrentBytes, 0, CurrentSize);
            Native.Update(__HashObjectIndex, __UpdateBuffer, CurrentSize);
        }
    }

    public void UpdateByteBuffer(final ByteBuffer byteBuffer, final int CurrentSize)
    {
        if (byteBuffer == null)
        {
            throw new IllegalArgumentException("byteBuffer");
        }
        synchronized (__Lock)
        {
            // Both checks only log a warning; the call still reaches native code with CurrentSize.
            if (byteBuffer.capacity() < CurrentSize)
            {
                AtolaLogger.WriteWarning("UpdateByteBuffer: byteBuffer.capacity() < currentSize    " + byteBuffer.capacity() + " < " + CurrentSize);
            }
            if (!byteBuffer.isDirect())
            {
                AtolaLogger.WriteWarning("UpdateByteBuffer: !byteBuffer.isDirect()");
            }

            Native.Update(__HashObjectIndex, byteBuffer, CurrentSize);
        }
    }

    public void Resume(final DigestState state)
    {
        synchronized (__Lock)
        {
            final byte[] byteData = state.Bytes();
            if (byteData.length < state.BytesCount())
            {
                // A short array is only logged, and the count is then narrowed to int for the
                // native call.
                AtolaLogger.WriteWarning("Resume: byteData.length < state.BytesCount()    " + byteData.length + " < " + state.BytesCount());
            }
            Native.Resume(__HashObjectIndex, TypeAsInt(), byteData, (int)state.BytesCount());
        }
    }

    public int DigestSize()
    {
        switch (__Type)
        {
            case htMD5:
                return 16;
            case htSHA1:
                return 20;
            case htSHA224:
            case htSHA256:
            case htSHA3_256:
                return 32;
            case htSHA384:
            case htSHA512:
                return 64;
            default:
                // Any other type fails here, which also makes GetStateSize and GetState fail for
                // it.
                throw new UnsupportedOperationException(__Type.toString());
        }
    }

    public DigestState GetState()
    {
        final int size = GetStateSize();
        final byte[] byteState = GetStateArray(size);
        return new DigestState(__Type, byteState, size);
    }

    byte[] GetStateArray(final int Size)
    {
        synchronized (__Lock)
        {
            return Native.GetState(__HashObjectIndex, TypeAsInt(), Size);
        }
    }

    public String GetFinalDigest()
    {
        synchronized (__Lock)
        {
            // The state is captured before GetFinalResult and resumed afterwards, so later Update
            // calls continue the same running hash.
            final DigestState StateBeforeFinalDigest = GetState();
            final byte[] finalDigest = Native.GetFinalResult(__HashObjectIndex);
            Resume(StateBeforeFinalDigest);
            return Helper.ConvertBytesToHexString(finalDigest, false);
        }
    }

    public final void Reset()
    {
        synchronized (__Lock)
        {
            if (__UpdateBuffer != null)
            {
                // clear only resets position and limit; the buffer contents are left as they are.
                __UpdateBuffer.clear();
            }
            Native.Create(__HashObjectIndex, TypeAsInt());
        }
    }
}
