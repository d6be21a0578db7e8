package MeltaNix.Imaging;

import Common.Block;
import Common.Enums.DiskResult;

/**
 * One block result reported to the remote side. Equality is identity, so two equal reports stay
 * two entries until each is confirmed.
 */
class BlockProcessedResult
{
    private final DiskResult __Result;
    private final Block __Block;
    private final boolean __IsIndentedBlock;
    private final long __Time;

    BlockProcessedResult(DiskResult result, Block block, boolean isIndentedBlock, long time)
    {
        __Result = result;
        __Block = block;
        __IsIndentedBlock = isIndentedBlock;
        __Time = time;
    }

    DiskResult Result()
    {
        return __Result;
    }

    Block Block()
    {
        return __Block;
    }

    boolean IsIndentedBlock()
    {
        return __IsIndentedBlock;
    }

    long Time()
    {
        return __Time;
    }
}
