package ScriptEngine;

import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import MeltaNix.Scripts.CommandFacade;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ClassBodyEvaluator;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;

/**
 * The script worker: runs one script on one device on its own thread. The script is Java
 * statements, compiled with Janino as the body of a method of a CommandFacade subclass, so it
 * calls the commands directly (Erase("00"), LASTRESULT). Its commands stop it through Stop (Exit,
 * a parameter error, auto-exit); the script then ends at its next command.
 */
public final class ScriptRunner extends Thread implements IDiskWorker
{
    private final ReadWriteable __Device;
    private final String __ScriptText;
    private final ScriptLog __Log;
    private volatile boolean __Stopped;

    private ScriptRunner(ReadWriteable device, String scriptText, PrintStream output)
    {
        super("Script");
        __Device = device;
        __ScriptText = scriptText;
        __Log = new ScriptLog(output)
        {
            @Override
            public void SetCurrentExecutedCommand(String name)
            {
                if (__Stopped)
                    throw new CancellationException();
                super.SetCurrentExecutedCommand(name);
            }
        };
    }

    /**
     * Runs the script to its end on the device, printing each log line to output as it is added and
     * then the result, which it returns.
     */
    public static ScriptResult Run(String scriptText, ReadWriteable device, PrintStream output) throws InterruptedException
    {
        ScriptRunner worker = new ScriptRunner(device, scriptText, output);
        worker.start();
        worker.join();
        output.println("Script result: " + worker.__Log.GetResult());
        return worker.__Log.GetResult();
    }

    /**
     * The script's class. Its body starts on the first line of the source, so Janino's line
     * numbers are the script's own.
     */
    private static Class<?> Compile(String scriptText) throws CompileException
    {
        ClassBodyEvaluator compiler = new ClassBodyEvaluator();
        compiler.setClassName("UserScript");
        compiler.setExtendedClass(CommandFacade.class);
        compiler.setDefaultImports("Common.*");
        compiler.setParentClassLoader(CommandFacade.class.getClassLoader());
        compiler.cook("public void Script() throws Exception {" + scriptText + "\n}\n"
                + "public UserScript(DalmeTix.Threading.IDiskWorker w, ScriptEngine.ScriptLog l, String t) { super(w, l, t); }");
        return compiler.getClazz();
    }

    @Override
    public void run()
    {
        try
        {
            CommandFacade script = (CommandFacade) Compile(__ScriptText)
                    .getConstructor(IDiskWorker.class, ScriptLog.class, String.class).newInstance(this, __Log, __ScriptText);
            try
            {
                script.getClass().getMethod("Script").invoke(script);
            }
            catch (InvocationTargetException e)
            {
                if (!(e.getCause() instanceof CancellationException))
                    throw e.getCause();
            }
            finally
            {
                script.StopProgressor();
            }
            // A stop no command recorded a result for came from outside.
            if (__Log.GetResult() == ScriptResult.Unfinished)
                __Log.SetResult(__Stopped ? ScriptResult.StoppedByOperator : ScriptResult.OK);
        }
        catch (CompileException e)
        {
            __Log.Add("Script error: " + e.getMessage());
            __Log.SetResult(ScriptResult.Error);
        }
        catch (Throwable e)
        {
            __Log.Add("%s: %s", __Log.CurrentExecutedCommand() == null ? "Script" : __Log.CurrentExecutedCommand(), e);
            __Log.SetResult(ScriptResult.Error);
        }
    }

    @Override
    public void Stop()
    {
        __Stopped = true;
    }

    @Override
    public boolean IsStopped()
    {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device()
    {
        return __Device;
    }
}
