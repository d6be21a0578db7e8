package DalmeTix.Enums;

/**
 * The transfer mode of a read. The ordinal goes to the remote side, so the order is fixed.
 */
public enum IOMode
{
    DMA,
    PIO
}
