package DalmeTix.Enums;

/**
 * The kind of a log or progress record (IntermediateResult). It goes to the remote side by
 * ordinal, so new values are added at the end.
 */
public enum IntermediateType
{
    PassCompleted,
    TestPassCompleted,
    TestJump,
    ManualJump,
    PowerCycle,
    PowerCycleAfterErrors,
    MaxPowerCyclesWereMade,
    WaitingReady,
    DeviceHangs,
    UnlockedUntilPowerCycle,
    HpaSetUntilPowerCycle,
    StopProcess,
    DiskPoweredOff
}
