package DalmeTix.SCSI;

import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;

import Common.Result;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A disk the OS sees as /dev/sdX, kept open while in use: block I/O is SCSI READ and WRITE, its
 * identity INQUIRY; ATA commands (identify, max address, SMART) go through the channel.
 */
public class SCSIDisk extends ATADisk
{
    protected static final int SENSE_LENGTH = 32;
    protected static final int COMMAND_TIMEOUT = 20000;
    private static final int TIMEOUT_FLAG = 0x10000;

    protected volatile String __DiskLetters;
    /** The standard INQUIRY data, empty until an inquiry. */
    protected volatile byte[] __InquiryData = new byte[0];
    private volatile int __Handle = -1;

    public SCSIDisk(SCSIChannel channel, String diskLetters, int osDeviceId, byte[] identifyData)
    {
        super(channel, ATADeviceLocation.dlMaster, osDeviceId, identifyData, false);
        __DiskLetters = diskLetters;
        OpenDevice(true, true);
    }

    // The OS device

    @Override
    public synchronized int OpenDevice(boolean readMode, boolean writeMode)
    {
        if (__Handle < 0)
            __Handle = SCSIChannel.OpenScsiDevice(__DiskLetters);
        return __Handle;
    }

    @Override
    public synchronized void Close(int handle)
    {
        if (handle >= 0 && handle == __Handle)
        {
            SCSIChannel.CloseScsiDevice(handle);
            __Handle = -1;
        }
    }

    @Override
    public int DeviceHandle()
    {
        return __Handle;
    }

    public void CloseDevice()
    {
        Close(DeviceHandle());
    }

    /** One SCSI command on the disk's device, opened again if it was closed. */
    protected int Command(byte[] cdb, ByteBuffer data, byte[] sense, int timeout)
    {
        return SCSIChannel.ScsiCommand(OpenDevice(true, true), cdb, data, sense, timeout);
    }

    // Block I/O: READ and WRITE (10), or (16) beyond their reach

    @Override
    public int DoReadSectors(ByteBuffer buf, int osDeviceId, boolean lba48Enabled, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        byte[] sense = new byte[SENSE_LENGTH];
        return DriverResult(Command(ReadWrite(false, LBA, LBCount), buf, sense, timeout), sense);
    }

    @Override
    public int DoWriteSectors(ByteBuffer buf, int osDeviceId, boolean lba48Enabled, long LBA, int LBCount)
    {
        byte[] sense = new byte[SENSE_LENGTH];
        int result = DriverResult(Command(ReadWrite(true, LBA, LBCount), buf, sense, COMMAND_TIMEOUT), sense);
        return result == TIMEOUT_FLAG ? 2 : result;
    }

    private static byte[] ReadWrite(boolean write, long lba, int count)
    {
        boolean ten = lba + count <= 0x100000000L && count <= 0xFFFF;
        ByteBuffer cdb = ByteBuffer.allocate(ten ? 10 : 16).put((byte) (ten ? (write ? 0x2A : 0x28) : (write ? 0x8A : 0x88))).put((byte) 0);
        if (ten)
            cdb.putInt((int) lba).put((byte) 0).putShort((short) count);
        else
            cdb.putLong(lba).putInt(count);
        return cdb.array();
    }

    /**
     * The SCSI outcome as the ATA driver reports one: 0, or the status (ERR set) in the low byte
     * and the error in the next (UNC for a medium error, IDNF for an LBA out of range, otherwise
     * ABRT); bit 16 when the disk did not answer, -1 when it is gone.
     */
    private static int DriverResult(int status, byte[] sense)
    {
        if (status == SCSIChannel.GOOD)
            return 0;
        if (status < 0)
            return status == SCSIChannel.TIMEOUT ? TIMEOUT_FLAG : -1;
        int code = SCSIChannel.SenseCode(sense);
        int error = code >> 16 == 0x03 ? 0x40 : code >> 8 == 0x0521 ? 0x10 : 0x04;
        return 0x51 | error << 8;
    }

    // SCSI data

    /** INQUIRY: the standard data becomes InquiryData(). */
    public Result ScsiInquiry()
    {
        byte[] inquiry = new byte[36];
        boolean ok = Command(new byte[] { 0x12, 0, 0, 0, 36, 0 }, ByteBuffer.wrap(inquiry), new byte[SENSE_LENGTH], COMMAND_TIMEOUT) == SCSIChannel.GOOD;
        if (ok)
            __InquiryData = inquiry;
        return new Result(ok);
    }

    public byte[] InquiryData()
    {
        return __InquiryData;
    }

    /** LOG SENSE of the informational exceptions page (2Fh): the page in BytesResult. */
    public Result ReadSmart()
    {
        ByteBuffer page = ByteBuffer.allocate(252);
        if (Command(new byte[] { 0x4D, 0, 0x6F, 0, 0, 0, 0, 0, (byte) 252, 0 }, page, new byte[SENSE_LENGTH], COMMAND_TIMEOUT) != SCSIChannel.GOOD)
            return new Result(false);
        return new Result(true).SetBytesResult(Arrays.copyOf(page.array(), Math.min(252, 4 + (page.getShort(2) & 0xFFFF))));
    }

    /** READ CAPACITY (10), and (16) for a disk too large for it: the sector count, 0 on failure. */
    protected long ReadCapacity()
    {
        ByteBuffer answer = ByteBuffer.allocate(32);
        if (Command(new byte[] { 0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, answer, new byte[SENSE_LENGTH], COMMAND_TIMEOUT) != SCSIChannel.GOOD)
            return 0;
        long last = answer.getInt(0) & 0xFFFFFFFFL;
        if (last == 0xFFFFFFFFL && Command(new byte[] { (byte) 0x9E, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 0, 0 }, answer, new byte[SENSE_LENGTH], COMMAND_TIMEOUT) == SCSIChannel.GOOD)
            last = answer.getLong(0);
        return last + 1;
    }
}
