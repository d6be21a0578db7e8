package Common.Enums;

/**
 * The kinds of per-file processing ProcessWithFilesWorker can run.
 */
public enum ProcessWithFilesType
{
	CalculateHash
}
