package Threading;

/**
 * Receives the progress of a long action, in percent.
 */
public interface IActionPerformedListener
{
	void ActionPerformed(int percent);
}
