/*
 * Feeds one digest with successive blocks of data. Update stores a block (a byte array, or a
 * pooled copy buffer with its LBA), sets the running flag and notifies the base class's update
 * monitor. The overridden Calculate then hashes whatever block is stored. Every public method that
 * touches the digest first calls WaitForHashCalculation, so reads, state changes and new updates
 * do not overlap a pending calculation.
 */
package Hashing.Calculators;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;
import Hashing.Digest;
import Hashing.DigestState;
import Hashing.HashType;

/**
 * Linear calculator: one digest over every buffer handed to Update, in order.
 */
public final class ChecksumCalculator extends BaseChecksumCalculator
{
    /**
     * Native-backed digest bound to HashObjectIndex; it is created once here and afterwards only
     * reset or resumed in place.
     */
    private Digest __Digest;

    private final HashType __Type;
    /**
     * LBA of the last sector of the pending copy buffer; it is used only in the per-update log
     * line.
     */
    private long __CurrentLba;

    public ChecksumCalculator(final int HashObjectIndex, final HashType hashType)
    {
        // Defaults to Calculate freeing each copy buffer once it has been hashed.
        this(HashObjectIndex, hashType, true);
    }

    public ChecksumCalculator(final int HashObjectIndex, final HashType hashType, final boolean freeCopyBufferAfterUpdate)
    {
        super("ChecksumCalculator " + HashObjectIndex + ": " + hashType, freeCopyBufferAfterUpdate);
        if (hashType == null)
        {
            throw new IllegalArgumentException("hashType");
        }
        __Type = hashType;
        __CurrentBytes = null;
        __Digest = new Digest(HashObjectIndex, hashType);
    }

    private void Log(final HashType HashType, final long LBA, final String StringToLog, final String BufferHashStr)
    {
        // Both overloads log __Type rather than their HashType argument; the LBA and type columns
        // are right-aligned to 11 characters.
        AtolaLogger.Write(String.format("%-7s [LBA] %11s %11s | %s", StringToLog, LBA, __Type, BufferHashStr), AtolaLogType.Hashes);
    }

    private void Log(final HashType HashType, final String StringToLog, final String BufferHashStr)
    {
        AtolaLogger.Write(String.format("%-7s %11s | %s", StringToLog, __Type, BufferHashStr), AtolaLogType.Hashes);
    }

    public DigestState GetState()
    {
        WaitForHashCalculation();
        final DigestState tmp = __Digest.GetState();
        Log(__Type, "GetState", tmp.toString());
        return tmp;
    }

    public String GetChecksum()
    {
        WaitForHashCalculation();
        final String tmp = __Digest.GetFinalDigest();
        this.Log(__Type, "GetChecksum", tmp);
        return tmp;
    }

    public HashType GetHashtype()
    {
        return __Type;
    }

    public int DigestSize()
    {
        return __Digest.DigestSize();
    }

    /// <summary>
    /// If true - inerd copy buffer will be freed after Update(). Otherwise external code is responsible for freeing it (in this case WaitForHashCalculation must be invoked before releasing it)
    /// </summary>

    public void SetFreeCopyBufferAfterCalculation(final boolean free)
    {
        __FreeCopyBufferAfterUpdate = free;
    }

    public void SetState(final DigestState NewState)
    {
        if (NewState == null)
        {
            throw new IllegalArgumentException("state");
        }
        // Waiting first keeps a late pending update from being applied on top of the restored
        // state.
        WaitForHashCalculation();

        __Digest.Resume(NewState);
    }

    public void Reset()
    {
        WaitForHashCalculation();
        __Digest.Reset();
    }

    public void Update(byte[] bytes, int count)
    {
        // The array is kept by reference until Calculate runs, so changing it before
        // WaitForHashCalculation returns changes what gets hashed.
        WaitForHashCalculation();
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        __CurrentBytes = bytes;
        __DataSize = count;
        __IsRunning.set(true);
        this.NotifyUpdateMonitor();
    }

    public void Update(final CopyBuffer copyBuffer, final int Size, final long LBA)
    {
        WaitForHashCalculation();
        if (copyBuffer == null)
        {
            throw new IllegalArgumentException("copyBuffer");
        }
        // A copy buffer still held from an earlier call makes this throw instead of being
        // replaced.
        if (__CopyBuffer != null)
        {
            throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
        }

        // All fields are set and the monitor is notified under the same lock, so the waiting side
        // sees a complete block.
        synchronized (__UpdateMonitor)
        {
            __CopyBuffer = copyBuffer;
            __DataSize = Size;
            __CurrentLba = LBA;
            __IsRunning.set(true);
            __UpdateMonitor.notify();
        }
    }

    @Override
    protected void Calculate()
    {
        // When both a copy buffer and a byte array are set, only the copy buffer is hashed.
        if (__CopyBuffer != null)
        {
            __Digest.UpdateByteBuffer(__CopyBuffer.Buffer(), __DataSize);
            if (__FreeCopyBufferAfterUpdate)
            {
                CopyBufferManager.Instance().Free(__CopyBuffer);
            }
        }
        else if (__CurrentBytes != null)
        {
            __Digest.Update(__CurrentBytes, __DataSize);
        }

        // GetFinalDigest restores the digest state after finalizing, so logging an intermediate
        // hash leaves the running hash intact. Each logged block costs an extra state save and
        // resume.
        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes))
        {
            this.Log(__Type, __CurrentLba, "[UPD]", __Digest.GetFinalDigest());
        }
    }
}
