package DalmeTix;

/**
 * A disk that wraps another disk (an image file on a master device).
 */
public interface IComplexDisk
{
    ATADisk GetUnderlyingDisk();
}
