package DalmeTix.SCSI;

/**
 * ATA status and error registers for a channel that has none (USB): ready (DRDY and DSC, 50h)
 * after a successful detection, otherwise nothing set.
 */
public class ATAStatusEmulation
{
    private volatile boolean __Ready;

    public void SetReady(boolean ready)
    {
        __Ready = ready;
    }

    public byte StatusByte()
    {
        return (byte) (__Ready ? 0x50 : 0x00);
    }

    public byte ErrorByte()
    {
        return 0;
    }
}
