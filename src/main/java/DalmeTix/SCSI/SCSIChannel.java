package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.USB.USBChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import Hardware.Linux;

import java.nio.ByteBuffer;

/**
 * A channel whose disk the OS sees as a SCSI disk /dev/sdX (SAS and USB ports). Commands go to
 * the disk through the OS's SCSI generic interface (SG_IO): readiness is TEST UNIT READY, ATA
 * commands are wrapped in ATA PASS-THROUGH, and there are no status registers to read. The disk
 * letters X are looked up again each time the channel waits for its disk.
 */
public abstract class SCSIChannel extends ATAChannel
{
    /** SCSI status, and what the SG_IO call reports when no device or no answer is there. */
    public static final int GOOD = 0, CHECK_CONDITION = 2, NO_DEVICE = -1, TIMEOUT = -2;
    /** NativeTestUnitReady's answer for a stopped unit: NOT READY, initializing command required. */
    protected static final int START_REQUIRED = CHECK_CONDITION << 16 | 0x0402;
    private static final int SENSE_LENGTH = 32;
    private static final int POLL_INTERVAL = 100;
    private static final int TEST_UNIT_READY_TIMEOUT = 10000;

    /** The letters X of the disk's device /dev/sdX, "" when the OS has none. */
    protected volatile String __DiskLetters = "";

    protected SCSIChannel(ATAController controller, byte channelIndex, PortCommutation port)
    {
        super(controller, channelIndex, port);
    }

    // Native boundary: the OS's SCSI disks

    /** Opens /dev/sd<letters>; a negative handle when the OS has no such disk. */
    public static int OpenScsiDevice(String diskLetters)
    {
        return diskLetters.isEmpty() ? NO_DEVICE : Linux.Open("/dev/sd" + diskLetters);
    }

    public static void CloseScsiDevice(int handle)
    {
        Linux.Close(handle);
    }

    /**
     * One SCSI command (SG_IO) on an open device; data goes in or out as the command says. The
     * SCSI status, with the sense data after CHECK CONDITION, or NO_DEVICE / TIMEOUT.
     */
    public static int ScsiCommand(int handle, byte[] cdb, ByteBuffer data, byte[] sense, int timeout)
    {
        return handle < 0 ? NO_DEVICE : Linux.SgIo(handle, cdb, data, sense, timeout);
    }

    /** Opens the device for one command. */
    public static int ScsiCommand(String diskLetters, byte[] cdb, ByteBuffer data, byte[] sense, int timeout)
    {
        int handle = OpenScsiDevice(diskLetters);
        try
        {
            return ScsiCommand(handle, cdb, data, sense, timeout);
        }
        finally
        {
            CloseScsiDevice(handle);
        }
    }

    /**
     * TEST UNIT READY: 0 when ready, negative when nothing answers, otherwise CHECK CONDITION with
     * the additional sense code and qualifier (START_REQUIRED for a stopped unit).
     */
    protected int NativeTestUnitReady(String diskLetters)
    {
        byte[] sense = new byte[SENSE_LENGTH];
        int status = ScsiCommand(diskLetters, new byte[6], null, sense, TEST_UNIT_READY_TIMEOUT);
        return status == CHECK_CONDITION ? status << 16 | SenseCode(sense) & 0xFFFF : status;
    }

    /** The OS's name for the disk: for a USB channel the board's port map finds it in sysfs. */
    protected String DiskLettersInOs()
    {
        return this instanceof USBChannel ? DQ77KBRecognizer.GetDiskLetters((USBChannel) this, false) : "";
    }

    /** The sense key, additional sense code and qualifier of fixed- or descriptor-format sense. */
    public static int SenseCode(byte[] sense)
    {
        boolean descriptor = (sense[0] & 0x7F) >= 0x72;
        return (descriptor ? sense[1] & 0x0F : sense[2] & 0x0F) << 16 | (sense[descriptor ? 2 : 12] & 0xFF) << 8 | sense[descriptor ? 3 : 13] & 0xFF;
    }

    /**
     * ATA PASS-THROUGH (16) (85h), or (12) (A1h) for a bridge that has only that, on an open
     * device. The device is asked for the output registers (CK_COND), which are written back into
     * lo and hi: status in ir7, error in ir1.
     */
    public static ATAResultWithData AtaPassThrough(int handle, boolean twelve, ATARegisters lo, ATARegisters hi, byte[] data, DataDirection direction, int timeout, int transferSize)
    {
        byte[] l = lo.Values(), h = hi == null ? new byte[8] : hi.Values();
        int protocol = direction == DataDirection.ddNone ? 3 : direction == DataDirection.ddIn ? 4 : 5;
        // CK_COND, T_DIR for data-in, and a length in sectors in the sector count field.
        byte flags = (byte) (0x20 | (direction == DataDirection.ddIn ? 0x08 : 0) | (direction == DataDirection.ddNone ? 0 : 0x06));
        byte[] cdb = twelve
                ? new byte[] { (byte) 0xA1, (byte) (protocol << 1), flags, l[1], l[2], l[3], l[4], l[5], l[6], l[7], 0, 0 }
                : new byte[] { (byte) 0x85, (byte) (protocol << 1 | (hi == null ? 0 : 1)), flags, h[1], l[1], h[2], l[2], h[3], l[3], h[4], l[4], h[5], l[5], l[6], l[7], 0 };
        byte[] buffer = direction == DataDirection.ddIn && data == null ? new byte[transferSize] : data;
        byte[] sense = new byte[SENSE_LENGTH];
        int status = ScsiCommand(handle, cdb, buffer == null ? null : ByteBuffer.wrap(buffer), sense, timeout);
        if (status < 0)
            return new ATAResultWithData(status == TIMEOUT ? ATAResult.ataBSYTimeout : ATAResult.ataRDYTimeout, 0);
        if (status == CHECK_CONDITION && (sense[0] & 0x7F) == 0x72 && sense[8] == 0x09)
        {
            // The ATA Status Return descriptor: error, count, LBA (each high then low byte), device, status.
            l[1] = sense[11];
            for (int i = 2; i <= 5; i++)
            {
                h[i] = sense[8 + 2 * i];
                l[i] = sense[9 + 2 * i];
            }
            l[6] = sense[20];
            l[7] = sense[21];
        }
        else
        {
            l[7] = (byte) (status == GOOD ? 0x50 : 0x51);
            l[1] = (byte) (status == GOOD ? 0 : 0x04);
        }
        boolean ok = (l[7] & 0x01) == 0;
        long lba = (l[3] & 0xFF) | (l[4] & 0xFF) << 8 | (long) (l[5] & 0xFF) << 16;
        lba |= hi == null ? (long) (l[6] & 0x0F) << 24 : ((h[3] & 0xFF) | (h[4] & 0xFF) << 8 | (long) (h[5] & 0xFF) << 16) << 24;
        return new ATAResultWithData(ok ? ATAResult.ataOk : ATAResult.ataError, lba, 0, ok && direction == DataDirection.ddIn ? buffer : null);
    }

    // The channel

    @Override
    public synchronized ATAResultWithData ProcessATACommand48(ATARegisters lo, ATARegisters hi, byte[] data, DataDirection direction, int timeout, int transferSize)
    {
        int handle = OpenScsiDevice(__DiskLetters);
        ATAResultWithData result = AtaPassThrough(handle, false, lo, hi, data, direction, timeout, transferSize);
        CloseScsiDevice(handle);
        if (!result.IsTimeout())
            Record(lo.Get(IDERegister.ir7), lo.Get(IDERegister.ir1));
        return result;
    }

    /** TEST UNIT READY stands for the register read: ready, busy (no answer), absent or not ready. */
    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        int ready = Probe();
        Record((byte) (ready == GOOD ? 0x50 : ready == TIMEOUT ? 0x80 : ready == NO_DEVICE ? NO_DEVICE_STATUS : 0x00), (byte) 0);
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    /**
     * Polls TEST UNIT READY until the disk is ready; a stopped disk is started (START STOP UNIT)
     * on the way. A zero timeout is a single probe; an aborted operation on the channel's disk ends
     * the wait with ataUserAborted.
     */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            int ready = Probe();
            if (ready == GOOD)
                return ATAResult.ataOk;
            if (ready == START_REQUIRED)
                StartStopUnit(true, millis);
            if (Device() instanceof ATADisk && ((ATADisk) Device()).IsAborted())
                return ATAResult.ataUserAborted;
            if (System.currentTimeMillis() >= end)
                return ATAResult.ataRDYTimeout;
            Helper.ThreadSleep(POLL_INTERVAL);
        }
    }

    /** The OS has the disk and something answers on it (stopped or not ready counts). */
    @Override
    public boolean IsDeviceAttached()
    {
        return Probe() != NO_DEVICE;
    }

    /** START STOP UNIT (1Bh) with START clear; the next wait starts the disk again. */
    @Override
    public void SpinDown(ATADeviceLocation location, int timeout)
    {
        StartStopUnit(false, timeout);
    }

    /** A device reset through the OS (sg_reset), then a unit-ready probe once it settled. */
    @Override
    public void Reset(ATADeviceLocation location)
    {
        __DiskLetters = DiskLettersInOs();
        if (__DiskLetters.isEmpty())
            return;
        Helper.RunShellCommand("sg_reset -d /dev/sd" + __DiskLetters);
        Helper.ThreadSleep(500);
        NativeTestUnitReady(__DiskLetters);
    }

    private int Probe()
    {
        __DiskLetters = DiskLettersInOs();
        return __DiskLetters.isEmpty() ? NO_DEVICE : NativeTestUnitReady(__DiskLetters);
    }

    private void StartStopUnit(boolean start, int timeout)
    {
        ScsiCommand(__DiskLetters, new byte[] { 0x1B, 0, 0, 0, (byte) (start ? 1 : 0), 0 }, null, new byte[SENSE_LENGTH], Math.max(timeout, TEST_UNIT_READY_TIMEOUT));
    }
}
