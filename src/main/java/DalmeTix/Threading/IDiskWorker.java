package DalmeTix.Threading;

import DalmeTix.ReadWriteable;

/**
 * A worker thread that processes one device.
 */
public interface IDiskWorker
{
    void Stop();

    boolean IsStopped();

    ReadWriteable Device();
}
