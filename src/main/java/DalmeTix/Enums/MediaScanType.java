/*
 * Names three kinds of media scan: Linear, Backward and Fast.
 */
package DalmeTix.Enums;

public enum MediaScanType
{
    Linear,
    Backward,
    Fast
}
