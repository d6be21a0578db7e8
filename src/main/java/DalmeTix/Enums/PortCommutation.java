package DalmeTix.Enums;

/**
 * How a channel's port reaches its device. USB and PCI ports have no power management.
 */
public enum PortCommutation
{
    SATA,
    IDE,
    SAS,
    USB,
    PCI
}
