package Common;

import Common.Buffers.CopyBuffer;

/**
 * Passes the data of a block on, e.g. to the remote side.
 */
public interface IBlockTransferer
{
	void Transfer(CopyBuffer buffer, Block block);
}
