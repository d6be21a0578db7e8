package MeltaNix.Communication;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferCompressor;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.IBlockTransferer;

import Communication.CommandPacket;
import Communication.IBlockReceivedListener;

/**
 * LargeDataSender is responsible for efficiently sending sector data through large channel
 **/
public class LargeDataSender extends Thread implements IBlockReceivedListener, IBlockTransferer
{
    /**
     * All outgoing sector data leaves through this router's large channel, so a null router is
     * rejected at construction.
     */
    private final CommandPacketRouter __Router;
    private boolean __Stopped;

    /**
     * Holds one pending buffer and block pair; the sender thread clears both before waiting, and
     * Transfer spins until both are null; volatile, so the spin sees the clear.
     */
    private volatile CopyBuffer __BufferToSend;
    private volatile Block __BlockToSend;

    private final Object __SendMonitor;

    private boolean __CompressData;
    private CopyBufferCompressor __BufferCompressor;

    public LargeDataSender(CommandPacketRouter router)
    {
        if(router == null) throw new IllegalArgumentException("router");
        setName("LargeDataSender");
        setPriority(MAX_PRIORITY - 1);
        __Router = router;
        this.__BlockToSend = null;
        this.__BufferToSend = null;
        __SendMonitor = new Object();
        __CompressData = false;
        // The compressor gets this sender, so compressed buffers come back through Transfer and
        // reach the channel the same way.
        __BufferCompressor = new CopyBufferCompressor(this);
    }

    private void Send(CopyBuffer buffer, Block block)
    {
        DiskResultWithData result = buffer.Result();
        if(result == null)
            throw new UnsupportedOperationException("CopyBuffer.Result() == null");

        // Sends the disk result ordinal as a byte, the block count truncated to int, and the
        // compression flag so the receiver knows how to decode the buffer.
        CommandPacket command = new CommandPacket("SLD",
                (byte) result.DiskResult().ordinal(),
                block.LBA(), (int) block.Count(), result.LongResult(), result.StatusRegister(),
                result.ErrorRegister(),
                buffer.IsByteBufferCompressed(), buffer);
        __Router.SendToLargeChannel(command);
    }

    /**
     * LargeDataSender thread starts here - there it waits for incoming calls of Transfer
     * **/
    @Override
    public void run()
    {
        // The compressor thread starts only when this thread runs, so compression before start()
        // has no worker behind it.
        __BufferCompressor.start();
        while (!__Stopped)
        {
            // A notify sent before this thread first waits is not lost, because the pending pair
            // is checked here before waiting.
            if (__BufferToSend != null && __BlockToSend != null)
            {
                Send(__BufferToSend, __BlockToSend);
                // Clearing the slot releases Transfer callers that spin on these fields.
                __BufferToSend = null;
                __BlockToSend = null;
            }

            synchronized (__SendMonitor)
            {
                try
                {
                    // A pair set after the check above is seen here, so it is never dropped; a Stop
                    // that notified before this point is seen here too, so its wake-up is not lost.
                    if (!__Stopped && (__BufferToSend == null || __BlockToSend == null))
                        __SendMonitor.wait();
                } catch (InterruptedException ex)
                {
                    // An interrupt is only logged, and the loop keeps running until Stop sets the
                    // flag.
                    AtolaLogger.WriteError(ex);
                }
            }
        }
    }

    /**
     * Marks the sender as stopped and stops its compressor
     **/
    public void Stop()
    {
        // A thread blocked in wait() is woken, so it sees the flag and ends.
        __Stopped = true;
        synchronized (__SendMonitor)
        {
            __SendMonitor.notify();
        }
        if (__BufferCompressor != null)
        {
            __BufferCompressor.Stop();
        }
    }

    /**
     * Called when a block was received
     * @param buffer The buffer holding the block's data and result
     * @param block The block which was received from disk
     */
    @Override
    public void Received(CopyBuffer buffer, Block block)
    {
        //receive buffer and send it to large channel
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer");
        }
        // Only buffers with an Ok disk result are compressed; error results go out as they are, so
        // their status reaches the channel unchanged.
        if (__CompressData && buffer.Result().DiskResult().equals(DiskResult.Ok))
        {
            __BufferCompressor.UpdateAndTransfer(buffer, block);
        }
        else
        {
            Transfer(buffer, block);
        }
    }

    /**
     * Transfers the buffer over the channel; synchronized, so the check of the pending slot and its
     * fill are one step for concurrent callers (the compressor thread and Received)
     * @param buffer
     * @param block
     */
    @Override
    public synchronized void Transfer(CopyBuffer buffer, Block block)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer");
        }

        // Busy-waits in 1 ms steps until the sender thread has taken the previous pair, so only
        // one transfer is in flight at a time.
        while (__BufferToSend != null || __BlockToSend != null)
        {
            Helper.ThreadSleep(1);
        }

        this.__BufferToSend = buffer;
        this.__BlockToSend = block;
        synchronized (__SendMonitor)
        {
            // Fields are set before notify; if the sender is not waiting yet, the pre-wait check
            // in run still picks them up.
            __SendMonitor.notify();
        }
    }

    /**
     * Turns on or off compression of the data
     * @param turnOnCompression
     */
    public void SwitchCompression(boolean turnOnCompression)
    {
        __CompressData = turnOnCompression;
    }
}
