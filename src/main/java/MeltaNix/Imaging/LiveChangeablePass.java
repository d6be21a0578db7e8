/*
 * Holds pass options that may change while imaging runs: read look-ahead, I/O mode and direction,
 * defaulting to look-ahead enabled, DMA and forward. The fields are protected so subclasses can
 * set them directly.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IOMode;

import com.google.common.base.Preconditions;

/**
 * Pass settings that can be changed while the imager runs.
 */
class LiveChangeablePass
{
    protected boolean __DisableReadLookAhead;
    protected IOMode __IOMode;
    protected boolean __IsReverseDirection = false;


    LiveChangeablePass()
    {
        __DisableReadLookAhead = false;
        __IOMode = IOMode.DMA;
    }

    boolean DisableReadLookAhead()
    {
        return __DisableReadLookAhead;
    }

    IOMode IOMode()
    {
        return __IOMode;
    }

    boolean IsReverseDirection()
    {
        return __IsReverseDirection; 
    }


    void SetDisableReadLookAhead(boolean value) {
        __DisableReadLookAhead = value;
    }

    /**
     * A null mode throws NullPointerException and leaves the current mode unchanged.
     */
    void SetIOMode(IOMode mode) {
        Preconditions.checkNotNull(mode);
        __IOMode = mode;
    }

    void SetReverseDirection(boolean value) {
        __IsReverseDirection = value;
    }
}
