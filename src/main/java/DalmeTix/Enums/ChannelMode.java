package DalmeTix.Enums;

/**
 * Normal: the channel's device is the disk itself. FileOnMasterDevice: the device is an image
 * file inside the exFAT volume of the master disk.
 */
public enum ChannelMode
{
    Normal,
    FileOnMasterDevice
}
