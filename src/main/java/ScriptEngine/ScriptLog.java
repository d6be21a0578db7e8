package ScriptEngine;

import java.io.PrintStream;
import java.util.Date;

/**
 * The log of one script run: each line is printed to the output as it is added. It also keeps the
 * run's start time, its result and the command being executed. Search feeds add lines from pool
 * threads, so the methods are synchronized.
 */
public class ScriptLog
{
    private final PrintStream __Output;
    private final Date __StartTime = new Date();
    private ScriptResult __Result = ScriptResult.Unfinished;
    private String __CurrentExecutedCommand;

    public ScriptLog(PrintStream output)
    {
        __Output = output;
    }

    /**
     * The line may hold CRLFs; it is printed as it is.
     */
    public synchronized void Add(String line)
    {
        __Output.println(line);
    }

    public void Add(String format, Object... args)
    {
        Add(String.format(format, args));
    }

    public Date StartTime()
    {
        return __StartTime;
    }

    public synchronized ScriptResult GetResult()
    {
        return __Result;
    }

    public synchronized void SetResult(ScriptResult result)
    {
        __Result = result;
    }

    public synchronized void SetCurrentExecutedCommand(String name)
    {
        __CurrentExecutedCommand = name;
    }

    /**
     * The command started last, or null before the first.
     */
    public synchronized String CurrentExecutedCommand()
    {
        return __CurrentExecutedCommand;
    }
}
