/*
 * Turns the device id strings from Settings into ReadWriteable objects. GetSource resolves one id
 * without a remote imager, and GetTargets resolves each target id with a 0-based target number.
 * GetDevice accepts "[name]" for a remote image file, "#name" for a remote PC device, and
 * "controller,channel,device", optionally followed by a bracketed image file name that wraps the
 * channel's ExFAT image file in an ExFatImageFileTarget.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.ReadWriteable;

import Common.AtolaLogger;

import FileSystems.ExFatImageFile;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ImagingHelper
{
    /**
     * Example: "0,1,0" returns controllers[0].Channels().get(1).Devices()[0]. "0,1,0,[disk.img]"
     * also requires FileOnMasterDevice mode and a matching file name. Fewer than three parts
     * returns null. A part that is not a number in the byte range throws NumberFormatException,
     * which is not caught.
     */
    private static ReadWriteable GetDevice(ATAController[] controllers, String stringId, RemoteImager remote, byte targetNumber) throws ImagerException, IOException, ATADeviceException
    {
        ReadWriteable result = null;

        if(stringId.startsWith("["))
        {
            // Every bracket is removed, so "[disk.img]" becomes "disk.img".
            stringId = ParseDeviceName(stringId, "[]");
            return new RemoteTarget(stringId, remote, RemoteTargetType.ImageFile);
        }
        else if(stringId.startsWith("#"))
        {
           stringId = ParseDeviceName(stringId, "#");
           return new RemoteTarget(stringId, remote, RemoteTargetType.PcDevice);
        }

        Iterable<String> parts = Splitter.on(',').split(stringId);
        try
        {
            Iterator<String> it = parts.iterator();
            byte controllerIndex = new Byte(it.next());
            byte channelIndex = new Byte(it.next());
            byte deviceIndex = new Byte(it.next());
            if (controllerIndex >= controllers.length) throw new IllegalArgumentException("Incorrect controller index: " + controllerIndex);
            ATAController controller = controllers[controllerIndex];
            if (channelIndex >= controller.Channels().size()) throw new IllegalArgumentException("Incorrect channel index: " + channelIndex);
            ATAChannel channel = controller.Channels().get(channelIndex);
            if (deviceIndex >= channel.Devices().length) throw new IllegalArgumentException("Incorrect device index: " + deviceIndex);
            result = (ReadWriteable) channel.Devices()[deviceIndex];

            // A fourth part means the device must be an ExFatImageFile on a FileOnMasterDevice
            // channel. The cast below relies on that mode.
            if (it.hasNext())
            {
                if (channel.GetChannelMode() != ChannelMode.FileOnMasterDevice)
                {
                    throw new ImagerException("Channel is not in FileOnMasterDevice mode.");
                }
                // Get the image file name from the string id
                String imageFileName = it.next();
                imageFileName = ParseDeviceName(imageFileName, "[]");

                ExFatImageFile ifot = (ExFatImageFile) result;

                if (!ifot.FileName().equals(imageFileName))
                {
                    throw new ImagerException("Given filename differences from selected IFOR on channel.");
                }
                result = new ExFatImageFileTarget(targetNumber, ifot, remote);
            }
        }
        catch(NoSuchElementException e)
        {
            // Reached when the id has fewer than three comma-separated parts; result is still null
            // here.
            AtolaLogger.Write(e);
            AtolaLogger.Write("Invalid StringId: " + stringId);
        }
        return result;
    }

    /**
     * Removes every delimiter character wherever it occurs, not only at the ends: "[a]b]" with
     * "[]" gives "ab".
     */
    private static String ParseDeviceName(String deviceName, String delimiters)
    {
        return CharMatcher.anyOf(delimiters).removeFrom(deviceName);
    }

    public static ReadWriteable GetSource(ATAController[] controllers, Settings settings) throws ImagerException, IOException, ATADeviceException
    {
        Preconditions.checkNotNull(controllers);
        Preconditions.checkNotNull(settings);
        // The source gets no remote imager and target number 0.
        return GetDevice(controllers, settings.SourceStringId(), null, (byte) 0);
    }

    public static ReadWriteable[] GetTargets(ATAController[] controllers, Settings settings, RemoteImager remote) throws ImagerException, IOException, ATADeviceException
    {
        Preconditions.checkNotNull(controllers);
        Preconditions.checkNotNull(settings);
        String[] stringIds = settings.TargetStringIdList();
        ReadWriteable[] devices = new ReadWriteable[stringIds.length];
        // Target numbers follow the order of TargetStringIdList, starting at 0.
        byte targetNumber = 0;
        for (int i = 0; i < stringIds.length; i++)
        {
            devices[i] = GetDevice(controllers, stringIds[i], remote, targetNumber++);
        }
        return devices;
    }
}
