package Common.Regex;

/**
 * Receives one pattern's matches as byte offsets in the stream; returning true stops the scan.
 */
public interface HyperscanCallback
{
	boolean OnMatch(long from, long to);
}
