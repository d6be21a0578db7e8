/*
 * Reads sectors from an exFAT file instead of a device, turning the LBA and count into a byte
 * offset and length. The data goes into a copy buffer, which becomes the command's result. A
 * missing cluster gives a zero-filled result, and other failures give a result that carries the
 * exception.
 */
package FileSystems;

import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import de.waldheinz.fs.FsFile;

import java.nio.ByteBuffer;

public class ExFatReadSectorsCommand extends ReadSectorsCommand
{
    private final FsFile __File;
    
    public ExFatReadSectorsCommand(ATADisk device, FsFile file)
    {
        super(device);
		__File = file;
    }

    public void run()
    {
		CopyBuffer retBuffer = null;
		try
		{
			retBuffer = GetCopyBuffer(__AllocationCount);
		}
		catch (CopyBufferAllocationException ex)
		{
			AtolaLogger.WriteCritical(ex);
			// With no buffer there is nothing to return, so run exits without setting __Result.
			return;
		}

		__Result = retBuffer;

		DiskResultWithData res = DiskResultWithData.CreateEmpty();
		retBuffer.Setup(res, 0);

		// E.g. LBA 10 with count 8 reads 4096 bytes starting at byte 5120.
		int readSize = __LBCount * 512;
		long offset = __LBA * 512L;

		ByteBuffer bb = retBuffer.Buffer();

		try
		{
			bb.position(0);
			synchronized (bb)
			{
				__File.read(offset, bb, readSize);
				if (bb != null)
				{
					bb.clear();
				}
			}
			// TODO: add size check for not returning more than needed, but less is OK.

			retBuffer.SetResultAndSize(__Disk.LastReadResult(), readSize);
		}
		catch (ExFatCantGetClusterForOffsetException e)
		{
			// Non readable, full of zeroes!
			AtolaLogger.WriteError(e);
			// A file offset with no cluster behind it is reported as a zero-filled buffer with a
			// Timeout result and error status.
			res = SetZeroDataResult(retBuffer, DiskResult.Timeout, 1, ATAStatus.ErrorStatus());
			retBuffer.Setup(res, 0);
			__Result = retBuffer;
		}
		catch (Exception e)
		{
			AtolaLogger.WriteError(e);
			// Any other failure stores a result built from the exception, with a data size of
			// zero.
			res = new DiskResultWithData(e);
			retBuffer.Setup(res, 0);
			__Result = retBuffer;
			synchronized (bb)
			{
				if (bb != null)
				{
					bb.clear();
				}
			}
		}
    }
}
