package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.ProcessedFile;

import MeltaNix.FileProcessors.CalculateHashFileProcessor;
import MeltaNix.FileProcessors.IFileProcessor;

import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

/**
 * Worker thread that reads each queued file's sector ranges from one disk and passes the data to
 * its file processors, keeping per-file results until TakeOutResults collects them.
 */
public class ProcessWithFilesWorker extends Thread implements IDiskWorker
{
	private final ATADisk __Disk;
	private boolean __IsStopped;
	private final ArrayList<Long[]> __FilesToProcess;
	private final ArrayList<ProcessedFile> __ProcessedFiles;
	private final ArrayList<IFileProcessor> __FileProcessors;
	private final Object __ResultsMonitor;
	private static final int MAX_READ_SECTOR_SIZE = 4096;
	private static final int MAX_FILES_TO_SEND = 25;//max files returned by one TakeOutResults call
	private boolean __IsSuspended;
	
	public ProcessWithFilesWorker(ATADisk disk, int index, ProcessWithFilesType processType, int[] settings)
	{
		Preconditions.checkNotNull(disk);
		Preconditions.checkNotNull(processType);
		Preconditions.checkNotNull(settings);
		__FileProcessors = new ArrayList<IFileProcessor>();
		__ProcessedFiles = new ArrayList<ProcessedFile>();
		__FilesToProcess = new ArrayList<Long[]>();
		setName("ProcessWithFilesWorker - " + index);
		__Disk = disk;
		__ResultsMonitor = new Object();
		AddFileProcessors(processType, index, settings);
	}
	
	@Override
	public void Stop()
	{
		__IsStopped = true;
	}

	@Override
	public boolean IsStopped()
	{
		return __IsStopped;
	}

	@Override
	public ReadWriteable Device()
	{
		return __Disk;
	}
	
	public void AddFilesToProcessList(ArrayList<Long[]> ranges)
	{
		Preconditions.checkNotNull(ranges);
		synchronized (__ResultsMonitor)
		{
			__FilesToProcess.addAll(ranges);
		}
	}

	public void Suspend()
	{
		__IsSuspended = true;
	}
	
	public void Resume()
	{
		__IsSuspended = false;
	}
	
	private void Finish() 
	{
		for (int i = 0; i < __FileProcessors.size(); i++)
		{
			__FileProcessors.get(i).Finish();
		}
		__Disk.FreeAllCopyBuffers();
	}
	
	public static ProcessedFile ProcessFile(Long[] fileRange, CopyBuffer diskBuffer, ProcessWithFilesWorker worker) throws ATADeviceException
	{
		Preconditions.checkNotNull(fileRange);
		Preconditions.checkNotNull(worker);
		boolean isReadingOk = true;
		long fileSize = fileRange[0];
		long bytesAddedToChecksum = 0;//bytes past the logical file size (slack) are not passed to the processors
		// The loop steps two elements per pass (i++ here and again below), so fileRange must be a
		// size followed by whole start/count pairs; an odd trailing element would index past the
		// array.
		for (int i = 1; i < fileRange.length && !worker.__IsStopped && isReadingOk; i++)//Long array holds the logical size of the file first, then pairs of start sector and sector count
		{
			i++; //skip size of range from array
			// The sector count is narrowed to int, so a single range must hold fewer than 2^31
			// sectors.
			int currentRangeLength = (int) fileRange[i].longValue();
			long startSectorToRead = fileRange[i - 1];
			while (currentRangeLength > 0)
			{
				int sectorsToRead;
				if (currentRangeLength > MAX_READ_SECTOR_SIZE)
				{
					sectorsToRead = MAX_READ_SECTOR_SIZE;
				}
				else
				{
					sectorsToRead = currentRangeLength;
				}
				if (worker.__IsStopped)
				{
					break;
				}
				while (worker.__IsSuspended && !worker.__IsStopped)
				{
					Helper.ThreadSleep(100);
				}
				// Each read covers at most MAX_READ_SECTOR_SIZE sectors, e.g. a 10000-sector range
				// becomes reads of 4096, 4096 and 1808.
				diskBuffer = worker.__Disk.ReadSectors(worker.__FileProcessors.size(), startSectorToRead, sectorsToRead, IOMode.DMA, 20000, false);
				currentRangeLength -= sectorsToRead;
				startSectorToRead += sectorsToRead;
				isReadingOk = diskBuffer.Result().DiskResult().equals(DiskResult.Ok);
				if (isReadingOk)//reading range was ok process data of file
				{
					for (IFileProcessor fileProcessor : worker.__FileProcessors) 
					{
						if (worker.__IsStopped)
						{
							CopyBufferManager.Instance().Free(diskBuffer);
							break;
						}
						int bytesToAdd = diskBuffer.Size();
						// Clamping keeps slack bytes out of the result; e.g. fileSize 1000 with a
						// 4096-byte block passes only 1000 bytes.
						if (bytesAddedToChecksum + bytesToAdd > fileSize)//last block goes past the end of the file - pass only the remaining bytes
						{
							bytesToAdd = (int) (fileSize - bytesAddedToChecksum);
						}
						fileProcessor.AddNewData(diskBuffer, bytesToAdd);
						// The counter grows once per processor, so with more than one processor
						// the clamp above is reached after the first processor's share.
						bytesAddedToChecksum += bytesToAdd;
					}
				}
				else
				{
					CopyBufferManager.Instance().Free(diskBuffer);
					break;
				}
			}
		}
		// A failed read marks the file as bad but still returns it with whatever results the
		// processors hold.
		ProcessedFile currentFile = new ProcessedFile(fileRange[1], !isReadingOk, worker.__FileProcessors.size(), fileSize);//[0] is the file size, [1] is the start sector of the first range
		for (IFileProcessor fileProcessor : worker.__FileProcessors) 
		{
			if (worker.__IsStopped)
			{
				break;
			}
			currentFile.AddResult(fileProcessor.GetResultType(), fileProcessor.GetResult());
			fileProcessor.Clear();
		}
		return currentFile;
	}
	@Override
	public void run()
	{
		for (IFileProcessor fileProcessor : __FileProcessors) 
		{
			fileProcessor.Start();
		}
		StartProcess();
		// Stop and then, on this thread once the loop has ended, finish the processors and free the
		// disk's copy buffers, even when the loop ended on its own.
		Stop();
		Finish();
	}
	
	private void StartProcess()
	{
		CopyBuffer diskBuffer = null;
		while (!__IsStopped)
		{
			try
			{
				while (__FilesToProcess.isEmpty())
				{
					if (__IsStopped)
					{
						return;
					}
					Helper.ThreadSleep(100);
				}
				Long[] fileRange;
				synchronized (__ResultsMonitor)
				{
					// The file stays at the head of the list while it is read; it is removed after
					// a complete result is stored, or dropped when processing it throws, so a stop
					// leaves it queued.
					fileRange = __FilesToProcess.get(0);
				}
				ProcessedFile currentFile = ProcessFile(fileRange, diskBuffer, this);
				if (!__IsStopped)
				{
					synchronized (__ResultsMonitor)
					{
						__ProcessedFiles.add(currentFile);
						__FilesToProcess.remove(fileRange);
					}
				}
			}
			catch(Throwable e)
			{
				AtolaLogger.Write(e);
				// Drop the failed file and the data its processors hold, so later files are reached
				synchronized (__ResultsMonitor)
				{
					__FilesToProcess.remove(0);
				}
				for (IFileProcessor fileProcessor : __FileProcessors)
				{
					fileProcessor.Clear();
				}
				if (diskBuffer != null)
				{
					CopyBufferManager.Instance().Free(diskBuffer);
				}
			}
		}
	}

	private void AddFileProcessors(ProcessWithFilesType processType,int index, int[] settings)
	{
		Preconditions.checkNotNull(settings);
		Preconditions.checkNotNull(processType);
		switch (processType)
		{
			case CalculateHash:
				// settings[0] is an index into HashType values; an out-of-range value throws here
				// from the constructor.
				__FileProcessors.add(new CalculateHashFileProcessor(index, HashType.values()[settings[0]]));
			break;
			default:
				throw new IllegalArgumentException("Invalid process with file type: " + processType.toString());
		}
	}
	
	public ArrayList<ProcessedFile> TakeOutResults()
	{
		ArrayList<ProcessedFile> result;
		synchronized (__ResultsMonitor)
		{
			result = new ArrayList<ProcessedFile>();
			// At most MAX_FILES_TO_SEND results leave per call; the rest wait for the next call in
			// order.
			for (int i = 0; i < MAX_FILES_TO_SEND && __ProcessedFiles.size() > i; i++)
			{
				result.add(__ProcessedFiles.get(i));
			}
			__ProcessedFiles.removeAll(result);
		}
		return result;
	}
}
