package Common.Buffers;

/**
 * Pool state of a CopyBuffer.
 */
public enum CopyBufferState
{
	Free,
	Allocated
}
