package FileSystems.ExFat;

import java.io.IOException;

/**
 * The exFAT volume has no free cluster left for the data to be written.
 */
public class ExFATNoFreeClustersException extends IOException
{
	public ExFATNoFreeClustersException(String message)
	{
		super(message);
	}
}
