package MeltaNix;

import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

/**
 * Takes the intermediate results (log lines) that a helper such as timeout recovery reports for
 * its client.
 */
public interface Loggable
{
    void AddLogLine(IntermediateResult result);

    void AddLogLine(IntermediateType type, int sectorCount);
}
