package DalmeTix.Enums;

/**
 * The data phase of an ATA command: none, device to host, host to device.
 */
public enum DataDirection
{
    ddNone,
    ddIn,
    ddOut
}
