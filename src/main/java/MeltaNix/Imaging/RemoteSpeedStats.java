/*
 * Captures, at construction, a device's controller base index, channel index and device index
 * together with a time in microseconds, all held in final fields.
 */
package MeltaNix.Imaging;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.ATAChannel;
import DalmeTix.ReadWriteable;

public class RemoteSpeedStats {

    /*
     #region class fields
     */
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;
    private final long __TimeInMcs;

    /*
     #endregion
     #region class methods
     */
    public RemoteSpeedStats(ReadWriteable device, long timeInMcs) {
        // The device must have a channel, since its controller is read through it.
        __ControllerIndex = (byte)device.Channel().Controller().UniqueIndexBase();

        ATAChannel ch = device.Channel();
        // AHCI channels are identified by their GPIO index narrowed to a byte; other channels use
        // Index().
        __ChannelIndex = (ch instanceof AHCIChannel) ? (byte) ch.GPIOIndex() : ch.Index();

        __DeviceIndex = device.Index();
        __TimeInMcs = timeInMcs;
    }

    /*
     #endregion
     */
}
