package MeltaNix.Imaging;

/**
 * This class represents a jump the imager cursor has to make,
 * either an automatic one or a manual one.
 */
public class ImagingJump
{
    private final long __Lba;
    private final boolean __IsManualJump;

    /**
     * Creates an auto jump
     * @param lba block num to jump
     */
    public ImagingJump(long lba)
    {
        // An LBA alone always makes an automatic jump.
        __Lba = lba;
        __IsManualJump = false;
    }

    /**
     * Constructs a jump object for imaging
     * @param jumpLba The new lba to jump to
     * @param isManualJump A bool value stating if this is a manual jump
     */
    public ImagingJump(long jumpLba, boolean isManualJump)
    {
        __Lba = jumpLba;
        __IsManualJump = isManualJump;
    }

    public long Lba()
    {
        return __Lba;
    }

    public boolean IsManualJump()
    {
        return __IsManualJump;
    }
}
