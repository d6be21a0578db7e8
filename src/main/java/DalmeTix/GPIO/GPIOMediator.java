package DalmeTix.GPIO;

import Hardware.Gpio;

/**
 * The unit's GPIO lines: one power line per channel (by GPIO index) and the write-protect switch
 * of the source port.
 */
public final class GPIOMediator
{
    private static final GPIOMediator __Instance = new GPIOMediator();

    private GPIOMediator()
    {
    }

    public static GPIOMediator Instance()
    {
        return __Instance;
    }

    public void SetPower(int gpioIndex, boolean on)
    {
        Gpio.SetPower(gpioIndex, on);
    }

    /** Whether the power line is on. */
    public boolean DevicePower(int gpioIndex)
    {
        return Gpio.Power(gpioIndex);
    }

    public boolean IsWriteProtectedSource()
    {
        return Gpio.WriteProtectedSource();
    }
}
