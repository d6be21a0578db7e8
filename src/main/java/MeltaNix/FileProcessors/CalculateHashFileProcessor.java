package MeltaNix.FileProcessors;

import Common.Buffers.CopyBuffer;
import Common.Enums.ProcessWithFilesType;

import Hashing.Calculators.ChecksumCalculator;
import Hashing.HashType;

/**
 * Hashes each file with one algorithm; the result is the checksum as a hex string. The calculator
 * hashes on its own thread and frees each buffer once it is hashed.
 */
public class CalculateHashFileProcessor implements IFileProcessor
{
    private final ChecksumCalculator __Calculator;

    /**
     * index chooses the native hash object, so processors that run at the same time need
     * different ones.
     */
    public CalculateHashFileProcessor(int index, HashType type)
    {
        __Calculator = new ChecksumCalculator(index, type, true);
    }

    @Override
    public void Start()
    {
        __Calculator.start();
    }

    @Override
    public void AddNewData(CopyBuffer buffer, int byteCount)
    {
        __Calculator.Update(buffer, byteCount, 0);
    }

    @Override
    public ProcessWithFilesType GetResultType()
    {
        return ProcessWithFilesType.CalculateHash;
    }

    @Override
    public Object GetResult()
    {
        return __Calculator.GetChecksum();
    }

    @Override
    public void Clear()
    {
        __Calculator.Reset();
    }

    @Override
    public void Finish()
    {
        __Calculator.Stop();
    }
}
