package DalmeTix;

/**
 * A device could not do what was asked of it.
 */
public class ATADeviceException extends Exception
{
    public ATADeviceException(String message)
    {
        super(message);
    }
}
