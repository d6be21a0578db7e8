package MeltaNix;

/**
 * Tells a long-running helper whether its client was asked to stop.
 */
public interface StopCheckable
{
    boolean IsStopped();
}
