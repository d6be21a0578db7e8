package Communication;

import Common.Block;
import Common.Buffers.CopyBuffer;

/**
 * Is handed each block read from a disk together with the buffer holding its data and result.
 */
public interface IBlockReceivedListener
{
    void Received(CopyBuffer buffer, Block block);
}
