package Common;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread that LZ4-compresses queued buffers and hands each result (or the original buffer when
 * compression does not pay or no buffer is free) to the transferer, in queue order.
 */
public class CopyBufferCompressor extends Thread
{
	private final IBlockTransferer __Transferer;
	private final LinkedBlockingQueue<Map.Entry<CopyBuffer, Block>> __Queue= new LinkedBlockingQueue<>();
	private volatile boolean __Stopped;

	public CopyBufferCompressor(IBlockTransferer transferer)
	{
		__Transferer= transferer;
		setName("CopyBufferCompressor");
	}

	/**
	 * Queues the buffer; the compressed buffer keeps the source's owner.
	 */
	public void UpdateAndTransfer(CopyBuffer buffer, Block block)
	{
		__Queue.add(Map.entry(buffer, block));
	}

	public void Stop()
	{
		__Stopped= true;
		interrupt();
	}

	@Override
	public void run()
	{
		while( !__Stopped ){
			final Map.Entry<CopyBuffer, Block> next;
			try{
				next= __Queue.take();
			}catch( InterruptedException ex ){
				continue;
			}

			CopyBuffer buffer= next.getKey();
			try{
				buffer= CopyBufferManager.Instance().AllocateCompressedBuffer(buffer, buffer.Owner());
			}catch( CopyBufferAllocationException ex ){
				AtolaLogger.WriteError(ex);
			}
			__Transferer.Transfer(buffer, next.getValue());
		}
	}
}
