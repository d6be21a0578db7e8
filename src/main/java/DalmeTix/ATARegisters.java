package DalmeTix;

import DalmeTix.Enums.IDERegister;

/**
 * One set of task-file registers, ir0..ir7. A command takes two sets for 48-bit addressing (the
 * current and the previous contents); the channel writes the output registers back into them.
 */
public class ATARegisters
{
    private final byte[] __Values = new byte[8];

    /**
     * The low nibble of the device register carries LBA bits 27:24 in 28-bit addressing, so
     * setting the device register after HDDChannel.PutLBA28ToRegisters keeps those bits.
     */
    public void Set(IDERegister register, byte value)
    {
        if (register == IDERegister.ir6)
            value |= __Values[6] & 0x0F;
        __Values[register.ordinal()] = value;
    }

    public byte Get(IDERegister register)
    {
        return __Values[register.ordinal()];
    }

    /** The register image ir0..ir7 itself, as the port's driver takes it. */
    public byte[] Values()
    {
        return __Values;
    }
}
