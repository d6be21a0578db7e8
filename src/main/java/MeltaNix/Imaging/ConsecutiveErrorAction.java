package MeltaNix.Imaging;

/**
 * What the imager does once a number of consecutive errors is reached.
 */
class ConsecutiveErrorAction
{
    private Action __Action;
    private int __ErrorCount;

    Action Action()
    {
        return __Action;
    }

    int ErrorCount()
    {
        return __ErrorCount;
    }
}
