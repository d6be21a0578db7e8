package DalmeTix.Enums;

/**
 * The position of a device on its channel; AHCI and SAS ports have only a master.
 */
public enum ATADeviceLocation
{
    dlMaster,
    dlSlave
}
