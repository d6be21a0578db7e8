package DalmeTix.USB;

/**
 * How a USB device's bridge passes ATA commands: not at all, only ATA PASS-THROUGH (12), or
 * ATA PASS-THROUGH (16) as well.
 */
public enum USBBridgeType
{
    None,
    Sat12,
    Sat16
}
