package MeltaNix.Imaging;

import com.google.common.base.Preconditions;

/**
 * A class containing live changeable settings.
 * Class updated during imager execution
 */
class LiveChangeableSettings
{
    protected ConsecutiveErrorAction[] __ErrorActions;




    // Returns the error count configured for the given action, or 0 if there is none
    int ErrorActionValue(Action action)
    {
        Preconditions.checkNotNull(action);
        // The first action that matches wins, so duplicate actions after it are ignored; a null
        // __ErrorActions throws here.
        for (ConsecutiveErrorAction errorAction : __ErrorActions)
        {
            if (errorAction.Action() == action)
            {
                return errorAction.ErrorCount();
            }
        }
        return 0;
    }

    ConsecutiveErrorAction[] ErrorActions()
    {
        return __ErrorActions;
    }
}
