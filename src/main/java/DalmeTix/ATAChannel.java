package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

/**
 * One port of a controller and the device on it. Subclasses carry ATA commands and status to the
 * device (ProcessATACommand48, ReadStatusImmediate, Reset); identify, waiting and spin-down are
 * built on them here.
 */
public abstract class ATAChannel
{
    /** Status read from a port with nothing answering (floating bus). */
    protected static final byte NO_DEVICE_STATUS = (byte) 0xFF;
    private static final int POLL_INTERVAL = 20;
    private static final int BUSY_EMULATION_TIME = 500;

    protected final ATAController __Controller;
    /** Last status and error registers read; the error is sticky, __LastRealError is not. */
    protected byte __LastStatus;
    protected byte __LastError;
    protected byte __LastRealError;
    protected long __LastMonitorStatusUpdateTime;

    private final byte __Index;
    private final PortCommutation __Port;
    private ATADevice __Device;
    private ChannelMode __Mode = ChannelMode.Normal;
    private boolean __IsTarget;
    private volatile long __BusyUntil;

    protected ATAChannel(ATAController controller, byte index, PortCommutation port)
    {
        __Controller = controller;
        __Index = index;
        __Port = port;
        controller.AddChannel(this);
    }

    /**
     * Runs one ATA command. lo holds the current registers; hi the previous ones of a 48-bit
     * command, or null for a 28-bit one. For ddIn a buffer of transferSize bytes is returned in
     * Data(); for ddOut data is sent. The output registers are written back into lo and hi, and
     * LBA() of the result is the LBA they hold.
     */
    public abstract ATAResultWithData ProcessATACommand48(ATARegisters lo, ATARegisters hi, byte[] data, DataDirection direction, int timeout, int transferSize);

    /** Reads the status and error registers now and records them as the last status. */
    public abstract ATAStatus ReadStatusImmediate(ATADeviceLocation location);

    /** Software or port reset of the device at location. */
    public abstract void Reset(ATADeviceLocation location);

    /** Builds the device object for a device that identify detected. */
    public abstract ATADevice CreateDisk(ATAIdentifyStatusWithData status);

    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize)
    {
        return ProcessATACommand48(regs, null, data, direction, rdyTimeout, transferSize);
    }

    /** The transfer size follows from the sector count register (0 meaning 256 sectors). */
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout)
    {
        int sectors = regs.Get(IDERegister.ir2) & 0xFF;
        int size = direction == DataDirection.ddNone ? 0 : (sectors == 0 ? 256 : sectors) * 512;
        return ProcessATACommand(regs, data, direction, rdyTimeout, size);
    }

    /** No port here moves a sector outside a command. */
    public int WriteSectorDirect(byte[] data)
    {
        throw new UnsupportedOperationException("WriteSectorDirect");
    }

    public ATAResultWithData ReadSectorDirect()
    {
        throw new UnsupportedOperationException("ReadSectorDirect");
    }

    /** Only channels whose disks the OS sees through a SCSI host register them. */
    public void RegisterInLinux()
    {
    }

    /**
     * Waits for the device to report ready (DRDY set, BSY clear) up to timeout ms, then sends
     * IDENTIFY DEVICE (ECh). On success the channel's device at that location takes the new data.
     */
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (WaitRDY(location, timeout) == ATAResult.ataOk)
        {
            ATARegisters regs = new ATARegisters();
            regs.Set(IDERegister.ir6, (byte) GetDeviceSelectionCode(location));
            regs.Set(IDERegister.ir7, (byte) 0xEC);
            ATAResultWithData result = ProcessATACommand48(regs, null, null, DataDirection.ddIn, timeout, 512);
            if (result.IsOK())
            {
                ATADevice device = Device();
                if (device != null && device.Location() == location)
                    device.UpdateIdentifyData(result.Data());
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, result.Data());
            }
        }
        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
    }

    /**
     * Polls the status until the device is ready. A zero timeout is a single probe; an aborted
     * operation on the channel's device ends the wait with ataUserAborted.
     */
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            if (ReadStatusImmediate(location).IsReady())
                return ATAResult.ataOk;
            if (__Device instanceof ATADisk && ((ATADisk) __Device).IsAborted())
                return ATAResult.ataUserAborted;
            if (System.currentTimeMillis() >= end)
                return ATAResult.ataRDYTimeout;
            Helper.ThreadSleep(POLL_INTERVAL);
        }
    }

    /** STANDBY IMMEDIATE (E0h). */
    public void SpinDown(ATADeviceLocation location, int timeout)
    {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir6, (byte) GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir7, (byte) 0xE0);
        ProcessATACommand48(regs, null, null, DataDirection.ddNone, timeout, 0);
    }

    /** Something answers on the port: the status does not read as a floating bus. */
    public boolean IsDeviceAttached()
    {
        return ReadStatusImmediate(ATADeviceLocation.dlMaster).StatusByte() != NO_DEVICE_STATUS;
    }

    public void Reset()
    {
        Reset(ATADeviceLocation.dlMaster);
    }

    /** The device register's select value: A0h for the master, B0h for the slave. */
    public static int GetDeviceSelectionCode(ATADeviceLocation location)
    {
        return location == ATADeviceLocation.dlSlave ? 0xB0 : 0xA0;
    }

    public ATAController Controller()
    {
        return __Controller;
    }

    public byte Index()
    {
        return __Index;
    }

    public int UniqueIndex()
    {
        return __Controller.UniqueIndexBase() + __Index;
    }

    /** Each channel has its own GPIO power line, numbered like the channels. */
    public int GPIOIndex()
    {
        return UniqueIndex();
    }

    public PortCommutation Port()
    {
        return __Port;
    }

    /** The attached (master) device, or null. */
    public ATADevice Device()
    {
        return __Device;
    }

    public ATADevice[] Devices()
    {
        return __Device == null ? new ATADevice[0] : new ATADevice[] { __Device };
    }

    public void SetDevice(ATADevice device)
    {
        __Device = device;
    }

    public ChannelMode GetChannelMode()
    {
        return __Mode;
    }

    public void SetChannelMode(ChannelMode mode)
    {
        __Mode = mode;
    }

    /** A target channel may be written even when the source is write-protected. */
    public boolean IsTarget()
    {
        return __IsTarget;
    }

    public void SetTarget(boolean value)
    {
        __IsTarget = value;
    }

    /** Shows the channel as busy for a moment, as a write does. */
    public void EmulateBusy()
    {
        __BusyUntil = System.currentTimeMillis() + BUSY_EMULATION_TIME;
    }

    public boolean IsBusy()
    {
        return System.currentTimeMillis() < __BusyUntil;
    }

    /** Keeps the status and error registers just read. */
    protected void Record(byte status, byte error)
    {
        __LastStatus = status;
        __LastError |= error;
        __LastRealError = error;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
    }
}
