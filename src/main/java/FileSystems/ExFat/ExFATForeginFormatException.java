package FileSystems.ExFat;

import java.io.IOException;

/**
 * The disk does not hold exactly one exFAT partition of the expected kind.
 */
public class ExFATForeginFormatException extends IOException
{
	public ExFATForeginFormatException(String message)
	{
		super(message);
	}
}
