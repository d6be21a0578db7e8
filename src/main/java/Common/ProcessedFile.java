package Common;

import Common.Enums.ProcessWithFilesType;

import java.util.ArrayList;
import java.util.List;

/**
 * One file processed by ProcessWithFilesWorker: where it starts, its size, whether reading it
 * failed, and the result of each file processor.
 */
public class ProcessedFile
{
	private final long __StartSector;
	private final boolean __HasError;
	private final long __FileSize;
	private final ArrayList<ProcessWithFilesType> __ResultTypes;
	private final ArrayList<Object> __Results;

	public ProcessedFile(long startSector, boolean hasError, int processorsCount, long fileSize)
	{
		__StartSector = startSector;
		__HasError = hasError;
		__FileSize = fileSize;
		__ResultTypes = new ArrayList<ProcessWithFilesType>(processorsCount);
		__Results = new ArrayList<Object>(processorsCount);
	}

	public void AddResult(ProcessWithFilesType type, Object result)
	{
		__ResultTypes.add(type);
		__Results.add(result);
	}

	public long StartSector()
	{
		return __StartSector;
	}

	public boolean HasError()
	{
		return __HasError;
	}

	public long FileSize()
	{
		return __FileSize;
	}

	/** The file processors' result types, in the order of Results(). */
	public List<ProcessWithFilesType> ResultTypes()
	{
		return __ResultTypes;
	}

	/** Each file processor's result, e.g. the hash text of CalculateHash. */
	public List<Object> Results()
	{
		return __Results;
	}
}
