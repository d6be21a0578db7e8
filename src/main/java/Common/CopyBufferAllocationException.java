package Common;

/**
 * Thrown when CopyBufferManager cannot hand out a buffer (not configured, or timed out).
 */
public class CopyBufferAllocationException extends Exception
{
	public CopyBufferAllocationException(String message)
	{
		super(message);
	}
}
