/*
 * Subclasses start a calculation by storing the buffer and setting __IsRunning under
 * __UpdateMonitor, then notifying. The worker thread wakes, runs Calculate, and then clears the
 * buffer and the flag under __CurrentCalculationMonitor, which wakes every waiter. Stop waits for
 * the running hash, then wakes both monitors so the worker returns.
 */
package Hashing.Calculators;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker thread that hashes one buffer at a time; callers hand data over with Update and block in
 * WaitForHashCalculation until the previous buffer is finished, so at most one pending buffer
 * exists. Subclasses hash the handed-over data in Calculate.
 */
public abstract class BaseChecksumCalculator extends Thread
{
    /**
     * True from the handing over of a buffer until Calculate ends; both the worker loop and
     * WaitForHashCalculation test it.
     */
    protected final AtomicBoolean __IsRunning = new AtomicBoolean(false);
    protected byte[] __CurrentBytes;
    protected volatile CopyBuffer __CopyBuffer;
    protected volatile int __DataSize;
    private volatile boolean __Stopped;
    protected final Object __UpdateMonitor = new Object();
    private final Object __CurrentCalculationMonitor = new Object();
    /**
     * Read by subclasses in Calculate; SegmentedChecksumCalculator frees the buffer there when it
     * is set.
     */
    protected boolean __FreeCopyBufferAfterUpdate;

    protected BaseChecksumCalculator(final String name, final boolean freeCopyBufferAfterUpdate)
    {
        super(name);
        __FreeCopyBufferAfterUpdate = freeCopyBufferAfterUpdate;
    }

    /**
     * Hashes the data handed over by Update; runs on the worker thread.
     */
    protected abstract void Calculate();

    protected void NotifyUpdateMonitor()
    {
        synchronized (__UpdateMonitor)
        {
            __UpdateMonitor.notify();
        }
    }

    protected void Log(final Throwable ex)
    {
        AtolaLogger.WriteError(ex, AtolaLogType.Hashes);
    }

    /**
     * Runs after each Calculate, from Stop and when run exits, so a waiter never sees stale data
     * or a running flag that stays set.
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
     * Returns at once when nothing is pending; an interrupt is only logged and ends the wait, so a
     * hash may still be running.
     */
    public void WaitForHashCalculation()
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
     * The running hash finishes before __Stopped is set, so Calculate is never cut off; the woken
     * worker then sees __Stopped and returns.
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
                        // A notify sent before this wait is not lost, because the flag is set
                        // under the same monitor and tested before waiting.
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
                    Calculate();
                }
                catch (Throwable Ex)
                {
                    this.Log(Ex);
                }
                finally
                {
                    // Runs even when Calculate throws, so callers blocked in
                    // WaitForHashCalculation are released.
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
