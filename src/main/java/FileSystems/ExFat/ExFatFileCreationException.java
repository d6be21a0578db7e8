package FileSystems.ExFat;

import java.io.IOException;

/**
 * A file could not be created as requested.
 */
public class ExFatFileCreationException extends IOException
{
	public ExFatFileCreationException(String message)
	{
		super(message);
	}
}
