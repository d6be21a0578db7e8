package MeltaNix.Imaging;

/**
 * One imaging pass of the settings: the block size, timeout and jump on top of the settings that
 * can change while the imager runs.
 */
class Pass extends LiveChangeablePass
{
    protected int __MaxBlockSize;
    protected int __Timeout;
    protected int __JumpSectors;

    int MaxBlockSize()
    {
        return __MaxBlockSize;
    }

    int Timeout()
    {
        return __Timeout;
    }

    int JumpSectors()
    {
        return __JumpSectors;
    }
}
