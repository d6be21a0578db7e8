/*
 * Reads the enabled categories once, when the class loads, into an EnumSet; each category write
 * checks that set through IsLoggingNow, while warnings, errors and the untagged Write calls go
 * straight to the one shared logger.
 */
package Common;

import Common.Enums.AtolaLogType;

import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The unit's log, written through java.util.logging. Plain messages of a category (AtolaLogType)
 * are written only when the category is on, that is named in the comma-separated system property
 * "log.types" (e.g. -Dlog.types=Buffers,Hashes); errors are always written.
 */
public final class AtolaLogger
{
	private static final Logger __Logger = Logger.getLogger(AtolaLogger.class.getName());
	private static final EnumSet<AtolaLogType> __EnabledTypes = EnumSet.noneOf(AtolaLogType.class);

	static
	{
		for (String name : System.getProperty("log.types", "").split(","))
		{
			// An unset property splits into one empty string, and blank entries such as the gap in
			// "Buffers,,Hashes" are skipped; a name that is not an AtolaLogType makes valueOf
			// throw, which fails class initialisation.
			if (!name.isBlank())
				__EnabledTypes.add(AtolaLogType.valueOf(name.trim()));
		}
	}

	private AtolaLogger()
	{
	}

	public static boolean IsLoggingNow(AtolaLogType type)
	{
		return __EnabledTypes.contains(type);
	}

	public static void Write(String text)
	{
		__Logger.info(text);
	}

	public static void Write(Throwable error)
	{
		__Logger.log(Level.INFO, error.toString(), error);
	}

	public static void Write(AtolaLogType type, String format, Object... args)
	{
		// The format string is only expanded when the category is on.
		if (IsLoggingNow(type))
			__Logger.info("[" + type + "] " + String.format(format, args));
	}

	public static void Write(String text, AtolaLogType type)
	{
		if (IsLoggingNow(type))
			__Logger.info("[" + type + "] " + text);
	}

	public static void WriteWarning(String text)
	{
		__Logger.warning(text);
	}

	public static void WriteError(String text)
	{
		__Logger.severe(text);
	}

	public static void WriteError(Throwable error)
	{
		__Logger.log(Level.SEVERE, error.toString(), error);
	}

	public static void WriteError(Throwable error, AtolaLogType type)
	{
		// Written at SEVERE whether or not the category is on; the type only tags the message.
		__Logger.log(Level.SEVERE, "[" + type + "] " + error, error);
	}

	public static void WriteCritical(Throwable error)
	{
		__Logger.log(Level.SEVERE, "CRITICAL: " + error, error);
	}
}
