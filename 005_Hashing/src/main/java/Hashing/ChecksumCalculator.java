package Hashing;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker thread that hashes one buffer at a time; callers hand data over with Update and block in
 * WaitForHashCalculation until the previous buffer is finished, so at most one pending buffer
 * exists.
 */
public final class ChecksumCalculator extends Thread
{
    /**
     * True from the moment Update hands over data until the worker clears it in
     * NotifyCurrentCalculationMonitor; every public call waits for it to drop first.
     */
    private final AtomicBoolean __IsRunning = new AtomicBoolean(false);
    private byte[] __CurrentBytes;
    private volatile CopyBuffer __CopyBuffer;
    private volatile int __DataSize;
    private volatile boolean __Stopped;
    private final Object __UpdateMonitor = new Object();
    private final Object __CurrentCalculationMonitor = new Object();
    private Digest __Digest;

    private final HashType __Type;
    private boolean __FreeCopyBufferAfterUpdate = true;
    private long __CurrentLba;

    public ChecksumCalculator(final int HashObjectIndex, final HashType hashType)
    {
        super("ChecksumCalculator " + HashObjectIndex + ": " + hashType);
        if (hashType == null)
        {
            throw new IllegalArgumentException("hashType");
        }
        __Type = hashType;
        __CurrentBytes = null;
        __Digest = new Digest(HashObjectIndex, hashType);
    }

    private void NotifyUpdateMonitor()
    {
        synchronized (__UpdateMonitor)
        {
            __UpdateMonitor.notify();
        }
    }

    private void Log(final HashType HashType, final long LBA, final String StringToLog, final String BufferHashStr)
    {
        AtolaLogger.Write(String.format("%-7s [LBA] %11s %11s | %s", StringToLog, LBA, __Type, BufferHashStr), AtolaLogType.Hashes);
    }

    private void Log(final HashType HashType, final String StringToLog, final String BufferHashStr)
    {
        AtolaLogger.Write(String.format("%-7s %11s | %s", StringToLog, __Type, BufferHashStr), AtolaLogType.Hashes);
    }

    private void Log(final Throwable Ty)
    {
        AtolaLogger.WriteError(Ty, AtolaLogType.Hashes);
    }

    /**
     * Clears the handed-over data before clearing the running flag, so a waiter woken here never
     * sees the previous buffer still attached.
     */
    private void NotifyCurrentCalculationMonitor()
    {
        synchronized (__CurrentCalculationMonitor)
        {
            __CopyBuffer = null;
            __CurrentBytes = null;
            __IsRunning.set(false);
            __CurrentCalculationMonitor.notifyAll();
        }
    }

    /**
     * An interrupt is only logged, so this can return while a calculation is still running.
     */
    private void WaitForHashCalculation()
    {
        try
        {
            synchronized (__CurrentCalculationMonitor)
            {
                while (__IsRunning.get())
                {
                    __CurrentCalculationMonitor.wait();
                }
            }
        }
        catch (InterruptedException ex)
        {
            this.Log(ex);
        }
    }

    boolean Stopped()
    {
        return __Stopped;
    }

    /**
     * Waits first so the state reflects every buffer already handed to Update.
     */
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
        WaitForHashCalculation();

        __Digest.Resume(NewState);
    }

    public void Reset()
    {
        WaitForHashCalculation();
        __Digest.Reset();
    }

    /**
     * Count is not checked here; Digest copies this many bytes into its own buffer, so it must not
     * exceed the array length.
     */
    public void Update(byte[] bytes, int count)
    {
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
        // After the wait the worker has cleared __CopyBuffer, so a non-null value here means a
        // second producer is racing on the same calculator.
        if (__CopyBuffer != null)
        {
            throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
        }

        // Fields are set under the same monitor the worker waits on, so the worker sees the
        // buffer, size and LBA together with the running flag.
        synchronized (__UpdateMonitor)
        {
            __CopyBuffer = copyBuffer;
            __DataSize = Size;
            __CurrentLba = LBA;
            __IsRunning.set(true);
            __UpdateMonitor.notify();
        }
    }

    /**
     * Waits for the current buffer, then frees any buffer still attached and wakes both the
     * waiters and the worker so run() can return.
     */
    public void Stop()
    {
        this.WaitForHashCalculation();
        __Stopped = true;
        if (__CopyBuffer != null)
        {
            CopyBufferManager.Instance().Free(__CopyBuffer);
        }
        this.NotifyCurrentCalculationMonitor();
        this.NotifyUpdateMonitor();
    }

    @Override
    public void run()
    {
        try
        {
            while (!__Stopped)
            {
                try
                {
                    synchronized (__UpdateMonitor)
                    {
                        // Loops so a wake-up with no new data goes back to waiting; __Stopped is
                        // checked before and after waiting so Stop is seen either way.
                        while (!__IsRunning.get())
                        {
                            if (__Stopped)
                            {
                                return;
                            }
                            __UpdateMonitor.wait();
                            if (__Stopped)
                            {
                                return;
                            }
                        }
                    }
                }
                catch (Throwable ex)
                {
                    this.Log(ex);
                }

                try
                {
                    if (__CopyBuffer != null)
                    {
                        __Digest.UpdateByteBuffer(__CopyBuffer.Buffer(), __DataSize);
                        // When false, the caller owns the buffer and must call
                        // WaitForHashCalculation before releasing it.
                        if (__FreeCopyBufferAfterUpdate)
                        {
                            CopyBufferManager.Instance().Free(__CopyBuffer);
                        }
                    }
                    else if (__CurrentBytes != null)
                    {
                        __Digest.Update(__CurrentBytes, __DataSize);
                    }

                    // Logging an intermediate digest needs GetFinalDigest, which saves and
                    // restores the native state, so it runs only when hash logging is on.
                    if (AtolaLogger.IsLogginNow(AtolaLogType.Hashes))
                    {
                        this.Log(__Type, __CurrentLba, "[UPD]", __Digest.GetFinalDigest().toString());
                    }

                }
                catch (Throwable Ex)
                {
                    this.Log(Ex);
                }
                finally
                {
                    // Always clears the handed-over data and releases waiters, even if hashing
                    // threw, so callers never block forever.
                    this.NotifyCurrentCalculationMonitor();
                }
            }
        }
        finally
        {
            this.NotifyCurrentCalculationMonitor();
        }
    }
}
