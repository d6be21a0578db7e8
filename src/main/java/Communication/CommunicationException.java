package Communication;

/**
 * A call to the remote side failed: the channel broke or the reply did not fit the call.
 */
public class CommunicationException extends Exception
{
    public CommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
