// Stand-in for the outside exFAT library (de.waldheinz.fs, in the changed copy the code was built
// against), which no registry serves: only the members this unit uses.

package de.waldheinz.fs;

/**
 * Thrown on a write to a device or file system that is read-only.
 */
public final class ReadOnlyException extends RuntimeException
{
}
