package FileSystems.ExFat;

import java.io.IOException;

/**
 * A file offset lies past the clusters allocated to the file.
 */
public class ExFatCantGetClusterForOffsetException extends IOException
{
	public ExFatCantGetClusterForOffsetException(String message)
	{
		super(message);
	}
}
