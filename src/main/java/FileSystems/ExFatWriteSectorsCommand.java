/*
 * Writes sectors into an exFAT file, turning the LBA and count into a byte offset and length. The
 * data comes from a byte array, a copy buffer or a direct ByteBuffer given at construction. The
 * result carries the elapsed time of the file write.
 */
package FileSystems;

import DalmeTix.ATADisk;
import DalmeTix.Commands.WriteSectorsCommand;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import com.google.common.base.Stopwatch;

import de.waldheinz.fs.FsFile;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class ExFatWriteSectorsCommand extends WriteSectorsCommand
{
	FsFile __File;
	/**
	 * Chooses the path in GetByteBuffer; the ByteBuffer constructor leaves it false, so that form
	 * gets its buffer from the base class.
	 */
	boolean __UseByteData;
	Stopwatch __Stopwatch;

	public ExFatWriteSectorsCommand(ATADisk device, FsFile inFileToWriteTo, byte[] data, long startSector, int sectorCount)
	{
        // Each of the three constructors gives the base class a fixed timeout of 10000, whatever
        // timeout the factory was given.
        super(device, data, startSector, sectorCount, 10000);
		__File = inFileToWriteTo;
		__UseByteData = true;
		__Stopwatch = Stopwatch.createStarted();
	}

	public ExFatWriteSectorsCommand(ATADisk device, FsFile inFileToWriteTo, CopyBuffer copyBuffer, long startSector, int sectorCount)
	{
        super(device, copyBuffer, startSector, sectorCount, 10000);
		__File = inFileToWriteTo;
		__UseByteData = false;
		__Stopwatch = Stopwatch.createStarted();
	}

	public ExFatWriteSectorsCommand(ATADisk device, FsFile inFileToWriteTo, ByteBuffer inBB, long startSector, int sectorCount)
	{
		super(device, inBB, startSector, sectorCount, 10000);

		__File = inFileToWriteTo;
		__ByteData = null;
		__CopyBuffer = null;
		__DirectByteBuffer = inBB;
		__Stopwatch = Stopwatch.createStarted();
	}

	@Override
	protected ByteBuffer GetByteBuffer()
	{
		if (__UseByteData)
		{
			// Byte-array data is copied into a new direct buffer on every call.
			ByteBuffer b = ByteBuffer.allocateDirect(__ByteData.length);
			b.put(__ByteData);
			return b;
		}

		return super.GetByteBuffer();
	}

	public void run()
	{
		__Result = DiskResultWithData.CreateEmpty();
		long offset = __LBA * 512;
		int transferSize = __LBCount * 512;

		ByteBuffer buffer = null;
		try
		{
			buffer = GetByteBuffer();
			long commandTime = 0;
			// A temporary common buffer may be used instead of the native one; when present, the
			// file is written from it, and the finally block frees it even if the write throws.
			CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(buffer);

			synchronized (buffer)
			{
				// Timing covers only the file write, not the preparation of the buffer.
				__Stopwatch.reset();
				__Stopwatch.start();
				try
				{
					__File.write(offset, tempCommonBuffer == null ? buffer : tempCommonBuffer.Buffer(), transferSize);
				}
				finally
				{
					if (UseCommonBufferInsteadNative() && tempCommonBuffer != null)
					{
						CopyBufferManager.Instance().Free(tempCommonBuffer);
					}
				}
				__Stopwatch.stop();
				commandTime = __Stopwatch.elapsed(TimeUnit.NANOSECONDS);
				if (buffer != null)
				{
					buffer.clear();
				}
			}

			// Elapsed nanoseconds divided by 1000 give microseconds, e.g. 2500000 ns becomes 2500;
			// the result code is taken from the device's last write result.
			__Result = new DiskResultWithData(__Disk.LastWriteResult().DiskResult(), transferSize, __LBA, __LBCount, commandTime / 1000l);
		}
		catch (Exception e)
		{
			AtolaLogger.WriteError(e);

			// A failed write reports Error with the requested transfer size.
			__Result = DiskResultWithData.Create(DiskResult.Error, transferSize);

			synchronized (buffer)
			{
				if (buffer != null)
				{
					buffer.clear();
				}
			}
		}
	}
}
