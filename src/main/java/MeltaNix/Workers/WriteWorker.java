/*
 * Writes blocks to the disk on its own thread, taking them from a queue that holds at most two and
 * recording one result per block with its starting LBA. Producers hand blocks in through
 * PutBlockToWriteCache, which waits while the queue is full, and another thread collects results
 * with TakeOutAllResults under the results monitor. The first result that is not Ok stops the
 * worker and empties the queue, so later blocks are never written.
 */
package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockWithData;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class WriteWorker extends Thread implements IDiskWorker 
{

	/**
	 * With a capacity of two, a producer can be at most two blocks ahead of the disk before put
	 * waits.
	 */
	private static final int WRITE_CACHE_MAX_CAPACITY = 2;
	private final ArrayBlockingQueue<BlockWithData> __WritingQueue;
	private final ArrayList<DiskResultWithData> __Results;
	private final Object __ResultsMonitor;
	private boolean __Stopped;
	private ATADisk __Disk;

	public WriteWorker(ATADisk disk)
	{
		setName("WriteWorker " + this.getId());
		__WritingQueue = new ArrayBlockingQueue<BlockWithData>(WRITE_CACHE_MAX_CAPACITY);
		__Results = new ArrayList<DiskResultWithData>();
		__Disk = disk;
		__ResultsMonitor = new Object();
	}

	private BlockWithData GetBlockFromWritingQueue()
	{
		// Polls every millisecond; null is returned only when the worker is stopped and the queue
		// is empty, which ends run.
		while (__WritingQueue.isEmpty() && !__Stopped) 
		{
			Helper.ThreadSleep(1);
		}
		return __WritingQueue.poll();
	}

	public DiskResultWithData[] TakeOutAllResults()
	{
		DiskResultWithData[] resultsArray;
		synchronized(__ResultsMonitor)
		{
			// Copying and clearing inside one lock hands each result to exactly one caller.
			resultsArray = new DiskResultWithData[__Results.size()];
			__Results.toArray(resultsArray);
			__Results.clear();
		}
		return resultsArray;
	}

	public void PutBlockToWriteCache(BlockWithData blockWithData)
	{
		// Blocks offered after a stop are dropped without any result.
		if (__Stopped)
		{
			return;
		}
		try 
		{
			__WritingQueue.put(blockWithData);
		}
		catch (InterruptedException ex) 
		{
			AtolaLogger.WriteError(ex);
		}
	}

	@Override
	public void run()
	{
		while (!__Stopped)
		{
			BlockWithData currentBlock = GetBlockFromWritingQueue();
			if (currentBlock == null)
			{
				return;
			}
			DiskResultWithData result;
			try
			{
				result = __Disk.WriteSectors(currentBlock.GetData(), currentBlock.LBA(), (int)currentBlock.Count());
				// Tagging with the block's LBA lets the caller match each result to its block.
				result.SetLongResult(currentBlock.LBA());
			}
			catch (ATADeviceException ex)
			{
				AtolaLogger.Write(ex);
				result = new DiskResultWithData(ex);
			}
			synchronized(__ResultsMonitor)
			{
				__Results.add(result);
			}
			if (!result.DiskResult().equals(DiskResult.Ok)) //write failed - I will not write anything more to this disk
			{
				__Stopped = true;
				if (!__WritingQueue.isEmpty())
				{
					__WritingQueue.poll();
				}
				__WritingQueue.clear();
			}
		}
	}

	@Override
	public void Stop()
	{
		__Stopped = true;
		if (!__WritingQueue.isEmpty())
		{
			__WritingQueue.poll();
		}
		__WritingQueue.clear();
	}

	@Override
	public boolean IsStopped()
	{
		return __Stopped;
	}

	@Override
	public ReadWriteable Device()
	{
		return __Disk;
	}
}
