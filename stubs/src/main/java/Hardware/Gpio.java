package Hardware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the unit's GPIO lines (hardware): power line n feeds the drive on port n, and one
 * input is the write-protect switch of the source port (off unless set).
 */
public final class Gpio
{
	private static final Map<Integer, Boolean> __Lines = new ConcurrentHashMap<>();
	private static volatile boolean __WriteProtectedSource;

	private Gpio()
	{
	}

	public static void SetPower(int line, boolean on)
	{
		__Lines.put(line, on);
		ImageDrive drive = ImageDrive.OnPort(line);
		if (drive != null)
			drive.SetPower(on);
	}

	public static boolean Power(int line)
	{
		ImageDrive drive = ImageDrive.OnPort(line);
		return drive != null ? drive.IsPowered() : __Lines.getOrDefault(line, false);
	}

	public static boolean WriteProtectedSource()
	{
		return __WriteProtectedSource;
	}

	public static void SetWriteProtectedSource(boolean on)
	{
		__WriteProtectedSource = on;
	}
}
