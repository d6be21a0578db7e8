package Hashing;

/**
 * The checksum of one hash segment: the sectors LBA() to LastLBA(), and whether any of them came
 * from a failed read.
 */
public final class ChecksumSegment
{
    private final long __Lba;
    private final long __LastLba;
    private final String __Checksum;
    private final boolean __Error;

    public ChecksumSegment(final long lba, final long lastLba, final String checksum, final boolean error)
    {
        __Lba = lba;
        __LastLba = lastLba;
        __Checksum = checksum;
        __Error = error;
    }

    public long LBA()
    {
        return __Lba;
    }

    public long LastLBA()
    {
        return __LastLba;
    }

    public String Checksum()
    {
        return __Checksum;
    }

    public boolean Error()
    {
        return __Error;
    }
}
