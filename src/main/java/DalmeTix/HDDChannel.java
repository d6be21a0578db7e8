package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import Hardware.ImageDrive;

/**
 * A register-level ATA channel: commands, status and reset go to the drive on the port through
 * the port's driver, reached by the channel's unique index.
 */
public abstract class HDDChannel extends ATAChannel
{
    private static final int TIMEOUT_FLAG = 0x10000;

    protected HDDChannel(ATAController controller, byte index, PortCommutation port)
    {
        super(controller, index, port);
    }

    /** Native boundary: the drive on this port as the driver reaches it; null for an empty port. */
    private ImageDrive PortDrive()
    {
        return ImageDrive.OnPort(UniqueIndex());
    }

    @Override
    public synchronized ATAResultWithData ProcessATACommand48(ATARegisters lo, ATARegisters hi, byte[] data, DataDirection direction, int timeout, int transferSize)
    {
        byte[] buffer = direction == DataDirection.ddIn && data == null ? new byte[transferSize] : data;
        ImageDrive drive = PortDrive();
        int code = drive == null ? TIMEOUT_FLAG : drive.Execute(lo.Values(), hi == null ? null : hi.Values(), buffer);
        ATAResult result = ATAResult.ataOk;
        if ((code & TIMEOUT_FLAG) != 0)
            result = ATAResult.ataBSYTimeout;
        else
        {
            Record((byte) code, (byte) (code >> 8));
            if ((code & 0x01) != 0)
                result = ATAResult.ataError;
        }
        return new ATAResultWithData(result, OutputLBA(lo, hi), 0, result == ATAResult.ataOk && direction == DataDirection.ddIn ? buffer : null);
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        ImageDrive drive = PortDrive();
        Record(drive == null ? NO_DEVICE_STATUS : drive.Status(), drive == null ? 0 : drive.Error());
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public void Reset(ATADeviceLocation location)
    {
        ImageDrive drive = PortDrive();
        if (drive != null)
            drive.Reset();
    }

    /** SET FEATURES (EFh) 07h: spin-up of a device that powered up in standby. */
    public void SpinUp(ATADeviceLocation location)
    {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) 0x07);
        regs.Set(IDERegister.ir6, (byte) GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir7, (byte) 0xEF);
        ProcessATACommand48(regs, null, null, DataDirection.ddNone, 20000, 0);
    }

    /** LBA bits 27:0, the top four from the device register. */
    public static void PutLBA28ToRegisters(ATARegisters regs, long lba)
    {
        PutLBA48ToRegistersLo(regs, lba);
        regs.Values()[6] = (byte) ((regs.Values()[6] & 0xF0) | (lba >> 24 & 0x0F));
    }

    /** LBA bits 23:0 into the current registers of a 48-bit command. */
    public static void PutLBA48ToRegistersLo(ATARegisters regs, long lba)
    {
        regs.Set(IDERegister.ir3, (byte) lba);
        regs.Set(IDERegister.ir4, (byte) (lba >> 8));
        regs.Set(IDERegister.ir5, (byte) (lba >> 16));
    }

    /** LBA bits 47:24 into the previous registers of a 48-bit command. */
    public static void PutLBA48ToRegistersHi(ATARegisters regs, long lba)
    {
        PutLBA48ToRegistersLo(regs, lba >> 24);
    }

    private static long OutputLBA(ATARegisters lo, ATARegisters hi)
    {
        byte[] l = lo.Values();
        long lba = (l[3] & 0xFF) | (l[4] & 0xFF) << 8 | (long) (l[5] & 0xFF) << 16;
        if (hi == null)
            return lba | (long) (l[6] & 0x0F) << 24;
        byte[] h = hi.Values();
        return lba | ((h[3] & 0xFF) | (h[4] & 0xFF) << 8 | (long) (h[5] & 0xFF) << 16) << 24;
    }
}
