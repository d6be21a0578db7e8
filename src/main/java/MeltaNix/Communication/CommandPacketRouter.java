package MeltaNix.Communication;

import DalmeTix.Enums.IntermediateType;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import Communication.CommandPacket;
import Communication.CommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries the imager's calls to the remote PC program: each call goes out as a packet on the
 * command channel, and a call that returns a value waits for the reply to it; sector data goes
 * out on the large channel.
 */
public class CommandPacketRouter
{
    private final InputStream __In;
    private final OutputStream __Out;
    private final OutputStream __LargeChannel;
    /**
     * Held from sending a call until its reply is read, so calls from the imager and its
     * background tasks never interleave.
     */
    private final Object __CommandLock = new Object();
    private LargeDataSender __LargeDataSender;

    public CommandPacketRouter(InputStream in, OutputStream out, OutputStream largeChannel)
    {
        __In = in;
        __Out = out;
        __LargeChannel = largeChannel;
    }

    /**
     * Sends the call; with a reply expected, returns the reply's arguments.
     */
    private Object[] Call(boolean waitReply, String name, Object... args) throws CommunicationException
    {
        synchronized (__CommandLock)
        {
            try
            {
                new CommandPacket(name, args).Write(__Out);
                if (!waitReply) return null;
                CommandPacket reply = CommandPacket.Read(__In);
                if (reply == null || !reply.Name().equals(name))
                {
                    throw new CommunicationException("No reply to " + name, null);
                }
                return reply.Args();
            }
            catch (IOException e)
            {
                throw new CommunicationException(name + " failed", e);
            }
        }
    }

    /**
     * Sends a notice whose failure its caller does not handle; a failure is only logged.
     */
    private void Notify(String name, Object... args)
    {
        try
        {
            Call(false, name, args);
        }
        catch (CommunicationException e)
        {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Sends the packet on the large channel and then frees its buffer, which the router owns
     * from here.
     */
    public void SendToLargeChannel(CommandPacket packet)
    {
        synchronized (__LargeChannel)
        {
            try
            {
                packet.Write(__LargeChannel);
            }
            catch (IOException e)
            {
                AtolaLogger.WriteError(e);
            }
        }
        for (Object arg : packet.Args())
        {
            if (arg instanceof CopyBuffer) CopyBufferManager.Instance().Free((CopyBuffer) arg);
        }
    }

    /**
     * Hands the buffer to the large data sender, which sends it and then frees it.
     */
    public void SendToLargeDataSenderAsync(Block block, CopyBuffer buffer)
    {
        synchronized (this)
        {
            if (__LargeDataSender == null)
            {
                __LargeDataSender = new LargeDataSender(this);
                __LargeDataSender.setDaemon(true);
                __LargeDataSender.start();
            }
        }
        __LargeDataSender.Received(buffer, block);
    }

    public void ImagingBlockProcessedWithRemoteTargets(DiskResult result, Block block, boolean isIndented, long time)
            throws CommunicationException
    {
        Call(false, "IBR", (byte) result.ordinal(), block, isIndented, time);
    }

    public void ImagingBlockProcessed(DiskResult result, Block block, boolean isIndented, long time)
            throws CommunicationException
    {
        Call(false, "IBP", (byte) result.ordinal(), block, isIndented, time);
    }

    /**
     * The remote side answers with the next block to read, or an LBA of -1 or a count of 0 when
     * nothing is left.
     */
    public Block ImagingFindNextBlock(Block current, boolean isReverse, boolean isPassCheck) throws CommunicationException
    {
        return (Block) Call(true, "IFN", current, isReverse, isPassCheck)[0];
    }

    /**
     * True when the remote side confirms that it recorded this block's result.
     */
    public boolean ImagingDoubleCheckBlockProcessed(DiskResult result, Block block, boolean isIndented, long time)
            throws CommunicationException
    {
        return (Boolean) Call(true, "IDC", (byte) result.ordinal(), block, isIndented, time)[0];
    }

    /**
     * Asks the remote side whether imaging goes on after the targets failed to write the block.
     */
    public boolean ImagingWriteError(Block block, DiskResult[] results) throws CommunicationException
    {
        return (Boolean) Call(true, "IWE", block, Ordinals(results))[0];
    }

    public void ImagingNotifyGrowingProgress(byte targetNumber, byte progress, long requiredLbCount)
    {
        Notify("IGP", targetNumber, progress, requiredLbCount);
    }

    public void OnProceedToNextPass(int maxBlockSize, int timeout, int ioMode, int jumpSectors, boolean isReverse,
            boolean disableReadLookAhead, int consecutivePowerCycles, int consecutiveErrors, int resetCount,
            int powerCycleCount, int passNumber, long lba, long count)
    {
        Notify("INP", maxBlockSize, timeout, ioMode, jumpSectors, isReverse, disableReadLookAhead,
                consecutivePowerCycles, consecutiveErrors, resetCount, powerCycleCount, passNumber, lba, count);
    }

    public void OnDirectionChange(boolean isReverse, Block lastBlockBeforeDirectionChange)
    {
        Notify("IDR", isReverse, lastBlockBeforeDirectionChange);
    }

    /**
     * Has the remote side write the block (sent before on the large channel) to its targets;
     * returns one result per remote target.
     */
    public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException
    {
        byte[] ordinals = (byte[]) Call(true, "WRT", block)[0];
        DiskResult[] results = new DiskResult[ordinals.length];
        for (int i = 0; i < ordinals.length; i++)
        {
            results[i] = DiskResult.values()[ordinals[i]];
        }
        return results;
    }

    public void ImagingFinished(IntermediateType additionalInformation)
    {
        Notify("IFI", additionalInformation.ordinal());
    }

    /**
     * Asks whether the remote side has processed the sector; false when it could not be asked.
     */
    public boolean ImagingIsSectorProcessed(long lba, boolean wait)
    {
        try
        {
            return (Boolean) Call(true, "ISP", lba, wait)[0];
        }
        catch (CommunicationException e)
        {
            AtolaLogger.WriteError(e);
            return false;
        }
    }

    private static byte[] Ordinals(DiskResult[] results)
    {
        byte[] ordinals = new byte[results.length];
        for (int i = 0; i < results.length; i++)
        {
            ordinals[i] = (byte) results[i].ordinal();
        }
        return ordinals;
    }
}
