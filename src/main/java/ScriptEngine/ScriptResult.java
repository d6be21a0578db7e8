package ScriptEngine;

/**
 * How a script run ended.
 */
public enum ScriptResult
{
    /** Still running, or ended without a result being set. */
    Unfinished,
    /** Ran to its end or called Exit. */
    OK,
    /** A command failed while auto-exit on error was on. */
    AbortedDueToError,
    /** A command was given invalid parameters. */
    ParametersError,
    /** Stopped from outside. */
    StoppedByOperator,
    /** The script did not compile or threw an exception. */
    Error
}
