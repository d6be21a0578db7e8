package DalmeTix.USB;

import DalmeTix.ATAController;

/**
 * The unit's USB host controller; its channels are USB ports.
 */
public class USBController extends ATAController
{
    public USBController(int uniqueIndexBase)
    {
        super(uniqueIndexBase);
    }
}
