/*
 * Test subclass of ImagerState that keeps the throwable passed to ImagingWasExceptional and logs
 * test entries for jumps and completed passes.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

public class ImagerStateMock extends ImagerState
{
    private Throwable __Exception;

    Throwable Exception()
    {
        return __Exception;
    }

    @Override
    void ImagingWasExceptional(Throwable ex)
    {
        __Exception = ex;
    }

    @Override
    public void OnPassCompleted(int curPass)
    {
        // Logs the pass number unchanged, whereas the base class adds 1.
        AddLogLine(new IntermediateResult(IntermediateType.TestPassCompleted, curPass));
    }

    @Override
    public void OnJump(long jumpLba)
    {
        AddLogLine(new IntermediateResult(IntermediateType.TestJump, jumpLba));
    }
}
