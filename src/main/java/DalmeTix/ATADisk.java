package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import Hardware.ImageDrive;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A disk: its identity and geometry from the identify data, block I/O through command objects
 * made by the current command factory (the disk itself unless a wrapper installs itself), and the
 * ATA features (max address, DCO, SMART, security) sent as commands through the channel.
 */
public abstract class ATADisk extends ATADevice implements ReadWriteable, IReadWriteCommandFactory, CopyBufferAllocatable
{
    /** Timeout of the disk's own commands and of the wait before block I/O. */
    private static final int COMMAND_TIMEOUT = 20000;
    private static final int TIMEOUT_FLAG = 0x10000;

    private final int __OSDeviceId;
    private volatile int __DeviceHandle = -1;
    private volatile IReadWriteCommandFactory __CommandFactory = this;
    private volatile DiskResultWithData __LastReadResult = DiskResultWithData.Create(DiskResult.Ok, 0);
    private volatile DiskResultWithData __LastWriteResult = DiskResultWithData.Create(DiskResult.Ok, 0);
    private volatile boolean __Aborted;
    private volatile boolean __WritingMode;
    private volatile String __UnreadablePattern;

    /**
     * osDeviceId names the device to the OS driver (for ports, the channel's unique index);
     * openDevice opens it at once.
     */
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData, boolean openDevice)
    {
        super(channel, location, identifyData);
        __OSDeviceId = osDeviceId;
        if (openDevice)
            OpenDevice(true, true);
    }

    // Native boundary: the OS driver's device calls, answered by the drive on the port.

    /**
     * Opens the OS device; the handle is negative when there is none.
     */
    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        __DeviceHandle = ImageDrive.OnPort(__OSDeviceId) == null ? -1 : __OSDeviceId;
        return __DeviceHandle;
    }

    public void Close(int handle)
    {
        if (handle == __DeviceHandle)
            __DeviceHandle = -1;
    }

    /**
     * Reads LBCount sectors into buf: 0 on success, otherwise the ATA status in the low byte and the
     * error register in the next; bit 16 marks a timeout. A negative device id means this disk.
     */
    public int DoReadSectors(ByteBuffer buf, int osDeviceId, boolean lba48Enabled, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        ImageDrive drive = ImageDrive.OnPort(osDeviceId < 0 ? __OSDeviceId : osDeviceId);
        int code = drive == null ? TIMEOUT_FLAG : drive.Read(buf, LBA, LBCount);
        return (code & (TIMEOUT_FLAG | 0x01)) != 0 ? code : 0;
    }

    /**
     * Writes LBCount sectors from buf: 0 on success, 2 on a timeout, otherwise the status and
     * error registers as for a read.
     */
    public int DoWriteSectors(ByteBuffer buf, int osDeviceId, boolean lba48Enabled, long LBA, int LBCount)
    {
        ImageDrive drive = ImageDrive.OnPort(osDeviceId < 0 ? __OSDeviceId : osDeviceId);
        int code = drive == null ? TIMEOUT_FLAG : drive.Write(buf, LBA, LBCount);
        return (code & TIMEOUT_FLAG) != 0 ? 2 : (code & 0x01) != 0 ? code : 0;
    }

    // Block I/O

    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException
    {
        ReadSectorsCommand command = GetCommandFactory().CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
        command.run();
        if (command.Result() == null)
            throw new ATADeviceException("No copy buffer for reading " + LBCount + " sectors at LBA " + LBA);
        return command.Result();
    }

    /** The last flag has no effect on the read; callers pass false. */
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, boolean unused) throws ATADeviceException
    {
        return ReadSectors(allocationCount, LBA, LBCount, mode, timeout, useReadLong);
    }

    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode ioMode, int timeout) throws ATADeviceException
    {
        return ReadSectors(1, LBA, LBCount, ioMode, timeout, false);
    }

    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException
    {
        return Run(GetCommandFactory().CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout));
    }

    public DiskResultWithData WriteSectors(byte[] data, long LBA, int LBCount) throws ATADeviceException
    {
        return Run(GetCommandFactory().CreateWriteSectorsCommand(data, LBA, LBCount, COMMAND_TIMEOUT));
    }

    private static DiskResultWithData Run(WriteSectorsCommand command)
    {
        command.run();
        return command.Result();
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException
    {
        return ReadSectors(useTwoAllocationCount ? 2 : 1, block.LBA(), block.CountAsInt(), mode, timeOut, useReadLong);
    }

    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException
    {
        return WriteSectors(copyBuffer, lba, sectorCount, timeout);
    }

    /** Waits for the device to be ready before block I/O. */
    public ATAResult WaitBeforeReadWrite()
    {
        return WaitRDY(COMMAND_TIMEOUT);
    }

    public IReadWriteCommandFactory GetCommandFactory()
    {
        return __CommandFactory;
    }

    public void SetCommandFactory(IReadWriteCommandFactory factory)
    {
        __CommandFactory = factory;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        return new WriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
    {
        return new WriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount, int timeout)
    {
        return new WriteSectorsCommand(this, byteBuffer, LBA, LBCount, timeout);
    }

    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        ReadSectorsCommand command = new ReadSectorsCommand(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command)
    {
        return command.getClass() == ReadSectorsCommand.class;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command)
    {
        return command.getClass() == WriteSectorsCommand.class;
    }

    /** No native DMA buffers are set up for the ports, so reads use the common pool. */
    @Override
    public int NativePortNumber()
    {
        return -1;
    }

    public void FreeAllCopyBuffers()
    {
        CopyBufferManager.Instance().FreeAll(this);
    }

    public DiskResultWithData LastReadResult()
    {
        return __LastReadResult;
    }

    public DiskResultWithData LastWriteResult()
    {
        return __LastWriteResult;
    }

    public void SetLastReadResult(DiskResult value)
    {
        __LastReadResult = DiskResultWithData.Create(value, 0);
    }

    public void SetLastWriteResult(DiskResult value)
    {
        __LastWriteResult = DiskResultWithData.Create(value, 0);
    }

    /** Makes the running and the next block I/O end as Aborted. */
    public void AbortCurrentOperation()
    {
        __Aborted = true;
    }

    public void CancelAbortCurrentOperation()
    {
        __Aborted = false;
    }

    public boolean IsAborted()
    {
        return __Aborted;
    }

    /** Disk-to-disk copies write this pattern over sectors the source could not read; null: skip them. */
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern)
    {
        __UnreadablePattern = pattern;
    }

    public boolean MustUnreadableSectorsBeWritten()
    {
        return __UnreadablePattern != null;
    }

    public void SetWritingMode(boolean writable)
    {
        __WritingMode = writable;
    }

    /** Busy while writing or while the channel shows activity. */
    public boolean IsBusy()
    {
        return __WritingMode || Channel().IsBusy();
    }

    public int DeviceHandle()
    {
        return __DeviceHandle;
    }

    public int OSDeviceId()
    {
        return __OSDeviceId;
    }

    /** Stops using the device: the OS handle is closed. */
    public void Stop()
    {
        Close(DeviceHandle());
    }

    /** Closes the device and gives back its buffers. */
    public void Uninstall()
    {
        Stop();
        FreeAllCopyBuffers();
    }

    public Object ChannelCommandLock()
    {
        return Channel();
    }

    @Override
    public byte Index()
    {
        return (byte) Location().ordinal();
    }

    public boolean IsTarget()
    {
        return Channel().IsTarget();
    }

    // Power, status and reset

    @Override
    public void SetPower(boolean value)
    {
        GPIOMediator.Instance().SetPower(Channel().GPIOIndex(), value);
    }

    /** Whether the device has power; USB and PCI ports are always powered. */
    public boolean GetPowerOnChannel()
    {
        PortCommutation port = Channel().Port();
        return port == PortCommutation.USB || port == PortCommutation.PCI || GPIOMediator.Instance().DevicePower(Channel().GPIOIndex());
    }

    @Override
    public void Reset()
    {
        Channel().Reset(Location());
    }

    @Override
    public ATAResult WaitRDY(int timeout)
    {
        return Channel().WaitRDY(Location(), timeout);
    }

    /** The status last read on the channel. */
    public ATAStatus ReadStatus()
    {
        return ATAStatus.Create(Channel().__LastStatus, Channel().__LastError);
    }

    public ATAStatus ReadStatusImmediate()
    {
        return Channel().ReadStatusImmediate(Location());
    }

    // Identity and geometry (IDENTIFY DEVICE words)

    public String SerialNumber()
    {
        return IdentifyString(10, 10);
    }

    public String FirmwareRevision()
    {
        return IdentifyString(23, 4);
    }

    public String Model()
    {
        return IdentifyString(27, 20);
    }

    public String ToModelString()
    {
        return Model() + " " + SerialNumber() + " " + FirmwareRevision();
    }

    public short CylinderCount()
    {
        return (short) Word(1);
    }

    public short HeadCount()
    {
        return (short) Word(3);
    }

    public short SectorsPerTrackCount()
    {
        return (short) Word(6);
    }

    public short CommandSet83()
    {
        return (short) Word(83);
    }

    public short UltraDMA()
    {
        return (short) Word(88);
    }

    /** Word 206 bit 0: SCT command transport. */
    public boolean SCTSupported()
    {
        return (Word(206) & 1) != 0;
    }

    /** ATA strings hold two characters per word, the first in the high byte. */
    private String IdentifyString(int firstWord, int words)
    {
        byte[] text = new byte[2 * words];
        for (int i = 0; i < words; i++)
        {
            text[2 * i] = (byte) (Word(firstWord + i) >> 8);
            text[2 * i + 1] = (byte) Word(firstWord + i);
        }
        return new String(text, StandardCharsets.US_ASCII).trim();
    }

    // ATA features, sent through the channel

    /** READ NATIVE MAX ADDRESS EXT (27h): the native max LBA in LBA(). */
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        return Command(0x27, 0, 0, 0, true, DataDirection.ddNone, null);
    }

    /** READ NATIVE MAX ADDRESS (F8h). */
    public ATAResultWithData ReadNativeMaxAddress()
    {
        return Command(0xF8, 0, 0, 0, false, DataDirection.ddNone, null);
    }

    /** Sets the max address for good (it stays over power cycles). */
    public ATAResultWithData SetMaxAddress(long lba)
    {
        return SetMax(lba, false);
    }

    /** Sets the max address; a volatile one lasts until the next power cycle. */
    public boolean TrySetMaxAddress(long maxLba, boolean volatileValue)
    {
        return SetMax(maxLba, volatileValue).IsOK();
    }

    /**
     * SET MAX ADDRESS (EXT) (F9h/37h) must directly follow READ NATIVE MAX ADDRESS (EXT). Bit 0 of
     * the sector count keeps the value over power cycles.
     */
    private ATAResultWithData SetMax(long lba, boolean volatileValue)
    {
        boolean ext = LBA48Supported();
        ATAResultWithData result = ext ? ReadNativeMaxAddressExt() : ReadNativeMaxAddress();
        if (result.IsOK())
        {
            result = Command(ext ? 0x37 : 0xF9, 0, volatileValue ? 0 : 1, lba, ext, DataDirection.ddNone, null);
            RefreshIdentifyData();
        }
        return result;
    }

    /**
     * Unlocks a security-locked disk with the empty user password (no other password is known to
     * the unit). True when the disk is not locked afterwards.
     */
    public boolean TrySecurityUnlock()
    {
        if (!IsLocked())
            return true;
        Command(0xF2, 0, 0, 0, false, DataDirection.ddOut, new byte[512]);
        RefreshIdentifyData();
        return !IsLocked();
    }

    /** DEVICE CONFIGURATION IDENTIFY (B1h/C2h): the DCO sector in BytesResult. */
    public Result ReadDeviceConfigurationOverlay()
    {
        ATAResultWithData result = Command(0xB1, 0xC2, 0, 0, false, DataDirection.ddIn, null);
        return result.IsOK() ? new Result(true).SetBytesResult(result.Data()) : new Result(false);
    }

    /** DEVICE CONFIGURATION RESTORE (B1h/C0h). */
    public Result RestoreDeviceConfigurationOverlay()
    {
        ATAResultWithData result = Command(0xB1, 0xC0, 0, 0, false, DataDirection.ddNone, null);
        RefreshIdentifyData();
        return new Result(result.IsOK());
    }

    /**
     * DEVICE CONFIGURATION SET (B1h/C3h). The integrity word (signature A5h and checksum) is
     * recomputed, so an edited sector is accepted.
     */
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        byte[] sector = dco.Sector().clone();
        sector[510] = (byte) 0xA5;
        int sum = 0;
        for (int i = 0; i < 511; i++)
            sum += sector[i];
        sector[511] = (byte) -sum;
        ATAResultWithData result = Command(0xB1, 0xC3, 0, 0, false, DataDirection.ddOut, sector);
        RefreshIdentifyData();
        return new Result(result.IsOK());
    }

    /** SMART READ DATA (B0h/D0h). */
    public byte[] ReadSmartData()
    {
        return Command(0xB0, 0xD0, 1, 0xC24F00L, false, DataDirection.ddIn, null).Data();
    }

    /** SMART READ ATTRIBUTE THRESHOLDS (B0h/D1h). */
    public byte[] ReadSmartThresholds()
    {
        return Command(0xB0, 0xD1, 1, 0xC24F00L, false, DataDirection.ddIn, null).Data();
    }

    /** Identifies the disk again, so its data shows a changed max address, DCO or lock. */
    private void RefreshIdentifyData()
    {
        ATAIdentifyStatusWithData status = Channel().IdentifyDevice(Location(), COMMAND_TIMEOUT);
        if (status.DeviceInfo().length > 0)
            UpdateIdentifyData(status.DeviceInfo());
    }

    /** One ATA command to this disk in LBA mode; data-in and data-out move one sector. */
    private ATAResultWithData Command(int command, int feature, int count, long lba, boolean ext, DataDirection direction, byte[] data)
    {
        ATARegisters lo = new ATARegisters();
        ATARegisters hi = ext ? new ATARegisters() : null;
        lo.Set(IDERegister.ir1, (byte) feature);
        lo.Set(IDERegister.ir2, (byte) count);
        lo.Set(IDERegister.ir6, (byte) (ATAChannel.GetDeviceSelectionCode(Location()) | 0x40));
        lo.Set(IDERegister.ir7, (byte) command);
        if (ext)
        {
            HDDChannel.PutLBA48ToRegistersLo(lo, lba);
            HDDChannel.PutLBA48ToRegistersHi(hi, lba);
        }
        else
            HDDChannel.PutLBA28ToRegisters(lo, lba);
        return Channel().ProcessATACommand48(lo, hi, data, direction, COMMAND_TIMEOUT, direction == DataDirection.ddNone ? 0 : 512);
    }
}
