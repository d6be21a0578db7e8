package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessWithFilesType;

/**
 * One kind of processing that ProcessWithFilesWorker runs over the data of each file, in file
 * order, keeping a result per file.
 */
public interface IFileProcessor
{
    /** Called once before the first file. */
    void Start();

    /**
     * Processes the first byteCount bytes of buffer (slack already cut off) and releases this
     * processor's share of the buffer.
     */
    void AddNewData(CopyBuffer buffer, int byteCount);

    ProcessWithFilesType GetResultType();

    /** The result over all data added since the last Clear. */
    Object GetResult();

    /** Starts afresh for the next file. */
    void Clear();

    /** Called when the worker stops; no data follows. */
    void Finish();
}
