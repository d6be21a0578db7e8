/*
 * Presents one file inside an exFAT volume as an ATA disk, so that sector n of this disk is byte
 * offset n*512 of that file. The constructor finds the single exFAT partition of the wrapped disk
 * through GetExFatOnDisk. OpenOrCreateEmpty then binds a file name, and CreateFromEmpty allocates
 * the file when it is absent. The Create...Command methods need that file handle and build the
 * exFAT read and write commands that do the file I/O. The ReadSectors and WriteSectors overrides
 * briefly install this object as the wrapped disk's command factory, and most other device members
 * forward to the wrapped disk.
 */
package FileSystems;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.IComplexDisk;
import DalmeTix.IReadWriteCommandFactory;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFat.ExFatFileCreationException;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Extends ATADisk for its identity but keeps the real device in __UnderlyingDisk; members that
 * throw UnsupportedOperationException are device commands that a file cannot back.
 */
public class ExFatImageFile extends ATADisk implements IComplexDisk
{
	/**
	 * Parsed volume; while it is set, GetExFatOnDisk called on this object returns it without
	 * analysing the disk again.
	 */
	private ExFat __ExFat;
	/**
	 * Null until OpenOrCreateEmpty sets it; CheckPrepareGetLength looks up the root-directory
	 * entry of this name.
	 */
	private String __FileName;
	/**
	 * True while no file handle is bound; SetNewFile sets it and obtaining a handle clears it.
	 */
	private boolean __NewFile;
	/**
	 * Open file handle; null means no file yet, which HasFile reports and which every
	 * Create...Command method rejects.
	 */
	private FsFile __File;
	private final ATADisk __UnderlyingDisk;

	public ExFatImageFile(ATADisk underlyingDisk) throws ATADeviceException, IOException
	{
		// Channel, location, OS id and identify data are taken from the wrapped disk, so the base
		// class describes the same device.
		super(underlyingDisk.Channel(), underlyingDisk.Location(), underlyingDisk.OSDeviceId(), underlyingDisk.IdentifyData(), false);
		__UnderlyingDisk = underlyingDisk;

		// Will throw an exception in case of foregin format!
		this.RefreshExfat();

		if (__ExFat == null)
		{
			throw new ATADeviceException("Cannot get ExFat! on disk");
		}

		// Starts unbound, with no name and no handle, so callers must call OpenOrCreateEmpty
		// before issuing I/O.
		__FileName = null;
		this.SetNewFile();
    }

	/**
	 * Resolves the volume from the wrapped disk again; unless that disk is itself an
	 * ExFatImageFile holding a volume, this runs a fresh disk analysis.
	 */
	private void RefreshExfat() throws ATADeviceException, ExFATForeginFormatException
	{
		__ExFat = GetExFatOnDisk(__UnderlyingDisk);
	}

	/**
	 * Drops the handle and marks the file as new, which is the state CreateFromEmpty acts on.
	 */
	private void SetNewFile()
	{
		__File = null;
		__NewFile = true;
	}

	/// <summary>
	/// Determines if image file has growing length
	/// </summary>
	private boolean IsGrowing()
	{
		// TODO: Get file name type, i.e. .img
		return __FileName.endsWith("img");
	}

	/// <summary>
	/// Returns place on disk and apropriate caches.
	/// </summary>
	/// <returns>If == -1 then file is not found (non-existent), otherwise returns approppriate 
	/// length.
	/// </returns>
	private long CheckPrepareGetLength(String inFileName, boolean inRescanExFat) throws IOException, ATADeviceException
	{
		if (inFileName == null)
		{
			throw new IllegalArgumentException("fileName == null");
		}

		try
		{
			// When rescanning, the volume is parsed from disk again, so entries made since the
			// last parse become visible.
			if (inRescanExFat)
			{
				__ExFat = GetExFatOnDisk(__UnderlyingDisk);
			}

			// -1 means not found: either there is no volume or the root directory has no entry
			// with the current file name; in that case the handle is left unchanged.
			if (__ExFat == null || __ExFat.Root().hasEntry(__FileName) == false)
			{
				return -1;
			}

			if (inRescanExFat)
			{
				// Will Check Foreign FileSystem!
				this.RefreshExfat();
			}

			// Keep handle to the file.
			__File = __ExFat.Root().getEntry(__FileName).getFile();
			// The allocated cluster chain is read only once per handle; the cached flag stops
			// later lookups from reading it again.
			if (__File.getIsCached() == false)
			{
				__File.setCached();
				__File.readAllocatedChain();
			}

			// A found file is no longer new, and its byte length is the result, e.g. 1048576 for a
			// 1 MiB image.
			__NewFile = false;
			return __File.getLength();
		}
		catch (Throwable e)
		{
			// A failure, such as a foreign format found during the refresh or an I/O error, is not
			// "not found" (-1): it goes to the caller.
			throw e;
		}
	}

    /**
     * Builds a write command over the bound file from a copy buffer; the timeout argument is not
     * passed on, because the command sets its own fixed value.
     */
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
		if (HasFile() == false)
		{
			throw new UnsupportedOperationException("File is not created!");
		}

		if (copyBuffer == null)
		{
			throw new IllegalArgumentException("copyBuffer");
		}

		ExFatWriteSectorsCommand writeFileCommand = new ExFatWriteSectorsCommand(this, __File, copyBuffer, LBA, LBCount);
		
		// Timeout is ignored!
		return writeFileCommand;
    }

    /**
     * Byte-array form of the same factory; the command copies the array into a direct buffer when
     * it runs.
     */
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
    {
		if (HasFile() == false)
		{
			throw new UnsupportedOperationException("File is not created!");
		}

		if (byteData == null)
		{
			throw new IllegalArgumentException("byteData");
		}

		ExFatWriteSectorsCommand writeFileCommand = new ExFatWriteSectorsCommand(this, __File, byteData, LBA, LBCount);

		// Timeout is ignored!
		return writeFileCommand;
    }

	/**
	 * ByteBuffer form; the buffer is handed to the command as its direct buffer.
	 */
	public WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount, int timeout)
	{
		if (HasFile() == false)
		{
			throw new UnsupportedOperationException("File is not created!");
		}

		if (byteBuffer == null)
		{
			throw new IllegalArgumentException("copyBuffer");
		}

		ExFatWriteSectorsCommand writeFileCommand = new ExFatWriteSectorsCommand(this, __File, byteBuffer, LBA, LBCount);

		// Timeout is ignored!
		return writeFileCommand;
	}

    /**
     * Read command over the bound file; every argument is stored through Set, and the command's
     * run uses the LBA, the count and the allocation count.
     */
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
		if (HasFile() == false)
		{
			throw new UnsupportedOperationException("File is not created!");
		}

		ExFatReadSectorsCommand fileReadCommand = new ExFatReadSectorsCommand(this, __File);
		fileReadCommand.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);

		// Timeout is ignored!
		return fileReadCommand;
    }

	/**
	 * Finds the exFAT volume on a disk: an ExFatImageFile that already holds a volume returns it,
	 * and any other disk is scanned by DiskAnalyzer. Exactly one file system is accepted; zero, or
	 * more than one, throws ExFATForeginFormatException.
	 */
	public static ExFat GetExFatOnDisk(ATADisk inDisk) throws ATADeviceException, ExFATForeginFormatException
	{
		if (inDisk == null)
		{
			throw new IllegalArgumentException("disk == null");
		}

		if (inDisk instanceof ExFatImageFile && ((ExFatImageFile)inDisk).__ExFat != null)
		{
			return ((ExFatImageFile)inDisk).__ExFat;
		}

		FileSystemsWithBootRecords fsb = DiskAnalyzer.Analyze(inDisk, true);
		
		// Device has more than one partition
		if (fsb.FileSystems().length > 1)
		{
			throw new ExFATForeginFormatException("Device has more than one partition");
		}

		// Device has single partition
		if (fsb.FileSystems().length == 1)
		{
			// A single partition that is not exFAT fails the cast; the cast error is logged and
			// reported as "No exFAT partition on disk".
			FileSystem fs = fsb.FileSystems()[0];
			try
			{
				ExFat exFat = (ExFat)fs;

				// Only a volume whose bytes per cluster equal this exact constant is accepted; any
				// other cluster size is rejected as a foreign format.
				if (exFat.FileSystem().getBootSector().getBytesPerCluster() != 33554432L)
				{
					throw new ExFATForeginFormatException("Wrong cluster size. Please format disk using 65536 cluster size.");
				}
				
				return exFat;
			}
			catch (ClassCastException ex)
			{
				AtolaLogger.WriteError(ex);
			}
			
			throw new ExFATForeginFormatException("No exFAT partition on disk");
		}

		throw new ExFATForeginFormatException("Device has no partitions");
	}

	/**
	 * Binds the name and looks up the file without rescanning the volume. If the file exists its
	 * handle is opened; otherwise the object stays in the new-file state and nothing is written to
	 * disk until CreateFromEmpty runs.
	 */
	public void OpenOrCreateEmpty(String fileName) throws IOException, ATADeviceException
	{
		if (fileName == null)
		{
			throw new IllegalArgumentException("fileName == null");
		}

		__FileName = fileName;

		// Check file existance
		long length = this.CheckPrepareGetLength(__FileName, false);

		// File does NOT exist
		if (length == -1)
		{
			// Will create instance, but will NOT create physical file at once!
			this.SetNewFile();
		}
	}

	/**
	 * Allocates the file at the given byte size under the name set by OpenOrCreateEmpty; when a
	 * handle is already bound it returns at once, so an existing file is not resized here.
	 */
	public void CreateFromEmpty(long fileSize) throws IOException
	{
		if (this.HasFile())
		{
			return;
		}

		__File = __ExFat.GetOrCreateFile(__FileName, fileSize);
		__NewFile = false;

		// The created file must match the requested size exactly; otherwise the handle is dropped
		// and an exception is thrown.
		if (__File.getLength() != fileSize)
		{
			this.SetNewFile();
			throw new ExFatFileCreationException("Requested size does not match actual size of created file!");
		}
	}

	/**
	 * The public form always parses the volume from disk again before the lookup, and returns -1
	 * when the file is absent.
	 */
	public long CheckPrepareGetLength(String fileName) throws IOException, ATADeviceException
	{
		return this.CheckPrepareGetLength(fileName, true);
	}

	public boolean IsNewFile()
	{
		return __NewFile;
	}

	/// <summary>
	/// Name of the image file.
	/// </summary>
	public String FileName()
	{
		return __FileName;
	}

	public boolean HasFile()
	{
		return __File != null;
	}

	/// <summary>
	/// Original disk.
	/// </summary>
	public ATADisk GetUnderlyingDisk()
	{
		return __UnderlyingDisk;
	}

	@Override
	public long SectorCount()
	{
		// With no file bound, the disk reports zero sectors.
		if (__File == null)
		{
			return 0;
		}

		// Will return LBC count only if applied to FIXED LENGTH AND not growing files.
		if (__File.getLength() % 512L != 0)
		{
			throw new UnsupportedOperationException("File is not 512 bytes aligned!");
		}

		// Whole-sector count, e.g. a 1048576-byte file gives 2048 sectors; a 1000-byte file throws
		// above instead of being rounded.
		return (__File.getLength() / 512L);
	}

	/**
	 * Tells callers whether a command came from this factory, judged only by its concrete type.
	 */
	public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command)
	{
		return command instanceof ExFatReadSectorsCommand;
	}

	public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command)
	{
		return command instanceof ExFatWriteSectorsCommand;
	}

	/**
	 * Device-level commands such as max-address, DCO, SCT and verify have no file equivalent, and
	 * each throws UnsupportedOperationException.
	 */
	public ATAResultWithData SetMaxAddress(long lba)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Result ReadDeviceConfigurationOverlay()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Result RestoreDeviceConfigurationOverlay()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadNativeMaxAddressExt()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadNativeMaxAddress()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResult MakeBadSCT(long lba, int secondsToWait)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadLong(long lba, int secondsForTimeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadVerifyLBA28(long LBA, short LBCount, int secondsForTimeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadVerifyLBA48(long LBA, short LBCount, int secondsForTimeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData VerifySectors(ATADeviceLocation deviceLocation, long LBA, short LBCount)
			throws ATADeviceException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ATAResultWithData ReadVerify(long LBA, short LBCount, int secondsForTimeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
    
    /**
     * Power control, like most members below, goes straight to the wrapped disk, because this
     * object has no hardware of its own.
     */
    @Override
	public void SetPower(boolean value)
	{
		this.__UnderlyingDisk.SetPower(value);
	}

	/**
	 * Raw sector transfers skip the file and address the wrapped disk directly at the given LBA.
	 */
	@Override
	public int DoWriteSectors(ByteBuffer byteBuffer, int osDeviceId, boolean lba48Enabled, long LBA, int LBCount)
	{
		return this.__UnderlyingDisk.DoWriteSectors(byteBuffer, osDeviceId, lba48Enabled, LBA, LBCount);
	}

	@Override
	public int DoReadSectors(ByteBuffer byteBuffer, int osDeviceId, boolean lba48Enabled, boolean useDMA, long LBA, int LBCount, int timeout)
	{
		return this.__UnderlyingDisk.DoReadSectors(byteBuffer, osDeviceId, lba48Enabled, useDMA, LBA, LBCount, timeout);
	}

	@Override
	public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException
	{
		// Installs this object as the wrapped disk's command factory only for the length of the
		// call; the finally block restores the previous factory even when the read throws, so the
		// wrapped disk is not left bound to the file.
		IReadWriteCommandFactory oldCommandFactory = this.__UnderlyingDisk.GetCommandFactory();
		try
		{
			this.__UnderlyingDisk.SetCommandFactory(this);
			return this.__UnderlyingDisk.ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, useReadLong);
		}
		finally
		{
			this.__UnderlyingDisk.SetCommandFactory(oldCommandFactory);
		}
	}

	@Override
	public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode ioMode, int timeout) throws ATADeviceException
	{
		IReadWriteCommandFactory oldCommandFactory = this.__UnderlyingDisk.GetCommandFactory();
		try
		{
			this.__UnderlyingDisk.SetCommandFactory(this);
			return this.__UnderlyingDisk.ReadSectors(LBA, LBCount, ioMode, timeout);
		}
		finally
		{
			this.__UnderlyingDisk.SetCommandFactory(oldCommandFactory);
		}
	}

	@Override
	public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException
	{
		// Copy-buffer write with the same swap and restore of the command factory as the reads.
		IReadWriteCommandFactory oldCommandFactory = this.__UnderlyingDisk.GetCommandFactory();
		try
		{
			this.__UnderlyingDisk.SetCommandFactory(this);
			return this.__UnderlyingDisk.WriteSectors(copyBuffer, LBA, LBCount, timeout);
		}
		finally
		{
			this.__UnderlyingDisk.SetCommandFactory(oldCommandFactory);
		}
	}

	@Override
	public DiskResultWithData WriteSectors(byte[] data, long LBA, int LBCount) throws ATADeviceException
	{
		// Byte-array write, again with the factory swapped in and restored in the finally block.
		IReadWriteCommandFactory oldCommandFactory = this.__UnderlyingDisk.GetCommandFactory();
		try
		{
			this.__UnderlyingDisk.SetCommandFactory(this);
			return this.__UnderlyingDisk.WriteSectors(data, LBA, LBCount);
		}
		finally
		{
			this.__UnderlyingDisk.SetCommandFactory(oldCommandFactory);
		}
	}

	@Override
	public int OpenDevice(boolean readMode, boolean writeMode)
	{
		return this.__UnderlyingDisk.OpenDevice(readMode, writeMode);
	}

	@Override
	public void Close(int handle)
	{
		this.__UnderlyingDisk.Close(handle);
	}

	@Override
	public void Uninstall()
	{
		this.__UnderlyingDisk.Uninstall();
	}

	@Override
	public void AbortCurrentOperation()
	{
		this.__UnderlyingDisk.AbortCurrentOperation();
	}

	/**
	 * Fixed identifier for this kind of device, independent of the wrapped disk.
	 */
	public String GetInformationId()
	{
		return "ExFatFile";
	}

	@Override
	public void FreeAllCopyBuffers()
	{
		this.__UnderlyingDisk.FreeAllCopyBuffers();
	}

	@Override
	public DiskResultWithData LastWriteResult()
	{
		return this.__UnderlyingDisk.LastWriteResult();
	}

	@Override
	public DiskResultWithData LastReadResult()
	{
		return this.__UnderlyingDisk.LastReadResult();
	}

	@Override
	public void SetLastWriteResult(DiskResult value)
	{
		this.__UnderlyingDisk.SetLastWriteResult(value);
	}

	@Override
	public void SetLastReadResult(DiskResult value)
	{
		this.__UnderlyingDisk.SetLastReadResult(value);
	}

	@Override
	public void ChangeDiskToDiskCopyUnreadablePattern(String pattern)
	{
		this.__UnderlyingDisk.ChangeDiskToDiskCopyUnreadablePattern(pattern);
	}

	@Override
	public boolean MustUnreadableSectorsBeWritten()
	{
		return this.__UnderlyingDisk.MustUnreadableSectorsBeWritten();
	}

	@Override
	public String ToModelString()
	{
		return this.__UnderlyingDisk.ToModelString();
	}

	@Override
	public String FirmwareRevision()
	{
		return this.__UnderlyingDisk.FirmwareRevision();
	}

	@Override
	public String Model()
	{
		return this.__UnderlyingDisk.Model();
	}

	@Override
	public String SerialNumber()
	{
		return this.__UnderlyingDisk.SerialNumber();
	}

	@Override
	public boolean GetPowerOnChannel()
	{
		return this.__UnderlyingDisk.GetPowerOnChannel();
	}

	@Override
	public void Stop()
	{
		this.__UnderlyingDisk.Stop();
	}

	@Override
	public void SetWritingMode(boolean writable)
	{
		this.__UnderlyingDisk.SetWritingMode(writable);
	}

	@Override
	public int DeviceHandle()
	{
		return this.__UnderlyingDisk.DeviceHandle();
	}

	@Override
	public boolean IsLocked()
	{
		return this.__UnderlyingDisk.IsLocked();
	}

	@Override
	public Object ChannelCommandLock()
	{
		return this.__UnderlyingDisk.ChannelCommandLock();
	}

	@Override
	public short CommandSet83()
	{
		return this.__UnderlyingDisk.CommandSet83();
	}

	@Override
	public short UltraDMA()
	{
		return this.__UnderlyingDisk.UltraDMA();
	}

	@Override
	public short SectorsPerTrackCount()
	{
		return this.__UnderlyingDisk.SectorsPerTrackCount();
	}

	@Override
	public short HeadCount()
	{
		return this.__UnderlyingDisk.HeadCount();
	}

	@Override
	public short CylinderCount()
	{
		return this.__UnderlyingDisk.CylinderCount();
	}

	@Override
	public boolean SCTSupported()
	{
		return this.__UnderlyingDisk.SCTSupported();
	}

	@Override
	public boolean LBA48Supported()
	{
		return this.__UnderlyingDisk.LBA48Supported();
	}

	@Override
	public void CancelAbortCurrentOperation()
	{
		this.__UnderlyingDisk.CancelAbortCurrentOperation();
	}

	@Override
	public boolean IsAborted()
	{
		return this.__UnderlyingDisk.IsAborted();
	}

	@Override
	public ATAResult WaitRDY(int timeout)
	{
		return this.__UnderlyingDisk.WaitRDY(timeout);
	}

	@Override
	public ATAStatus ReadStatus()
	{
		return this.__UnderlyingDisk.ReadStatus();
	}

	@Override
	public ATAStatus ReadStatusImmediate()
	{
		return this.__UnderlyingDisk.ReadStatusImmediate();
	}

	/**
	 * Identity getters return the wrapped disk's current values, not the ones given to the base
	 * constructor.
	 */
	@Override
	public int OSDeviceId()
	{
		return this.__UnderlyingDisk.OSDeviceId();
	}

	@Override
	public byte[] IdentifyData()
	{
		return this.__UnderlyingDisk.IdentifyData();
	}

	@Override
	public ATAChannel Channel()
	{
		return this.__UnderlyingDisk.Channel();
	}

	@Override
	public ATADeviceLocation Location()
	{
		return this.__UnderlyingDisk.Location();
	}

	@Override
	public boolean IsTarget()
	{
		return this.__UnderlyingDisk.IsTarget();
	}

	/**
	 * Updated identify data is stored on the wrapped disk, and IdentifyData above then returns it.
	 */
	@Override
	public void UpdateIdentifyData(byte[] newIdentify)
	{
		this.__UnderlyingDisk.UpdateIdentifyData(newIdentify);
	}

	@Override
	public boolean IsBusy()
	{
		return this.__UnderlyingDisk.IsBusy();
	}

}
