package DalmeTix;

/**
 * A device that answers ATA SMART commands. Each method returns the 512-byte sector, or null when
 * the command failed.
 */
public interface ISmartSupportedDevice
{
    /** SMART READ DATA: the attribute table. */
    byte[] ReadSmartData();

    /** SMART READ ATTRIBUTE THRESHOLDS. */
    byte[] ReadSmartThresholds();
}
