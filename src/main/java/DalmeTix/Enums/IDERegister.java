package DalmeTix.Enums;

/**
 * The task-file registers by number: ir0 data, ir1 features (error on output), ir2 sector count,
 * ir3 LBA low, ir4 LBA mid, ir5 LBA high, ir6 device, ir7 command (status on output).
 */
public enum IDERegister
{
    ir0,
    ir1,
    ir2,
    ir3,
    ir4,
    ir5,
    ir6,
    ir7
}
