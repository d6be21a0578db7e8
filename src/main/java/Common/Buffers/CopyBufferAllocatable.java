package Common.Buffers;

/**
 * An owner that CopyBufferManager.Allocate can serve: a port number >= 0 selects that port's
 * native buffers, a negative one the common pool.
 */
public interface CopyBufferAllocatable
{
	int NativePortNumber();
}
