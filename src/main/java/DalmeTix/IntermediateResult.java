package DalmeTix;

import DalmeTix.Enums.IntermediateType;

import Common.ATAStatus;
import Common.Enums.DiskResult;

/**
 * A log or progress record of a long process: what happened, the LBA or number it concerns, the
 * sectors it covers and their outcome.
 */
public class IntermediateResult
{
    private final IntermediateType __Type;
    private final DiskResult __DiskResult;
    private final long __Lba;
    private final long __LbCount;

    public IntermediateResult(IntermediateType type)
    {
        this(type, DiskResult.Ok, 0, 0);
    }

    /** value: an LBA or a pass number. */
    public IntermediateResult(IntermediateType type, long value)
    {
        this(type, DiskResult.Ok, value, 0);
    }

    /** A block the device did not answer for. */
    public IntermediateResult(IntermediateType type, long lba, int count)
    {
        this(type, DiskResult.Timeout, lba, count);
    }

    /** The status is not kept. */
    public IntermediateResult(IntermediateType type, DiskResult result, int sectorCount, ATAStatus status)
    {
        this(type, result, 0, sectorCount);
    }

    private IntermediateResult(IntermediateType type, DiskResult result, long lba, long lbCount)
    {
        __Type = type;
        __DiskResult = result;
        __Lba = lba;
        __LbCount = lbCount;
    }

    public IntermediateType Type()
    {
        return __Type;
    }

    public long Lba()
    {
        return __Lba;
    }

    public long LbCount()
    {
        return __LbCount;
    }

    /** The ordinal of the DiskResult. */
    public int DiskResultAsInt()
    {
        return __DiskResult.ordinal();
    }
}
