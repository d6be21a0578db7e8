package MeltaNix;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.PortsSetting;
import DalmeTix.ReadWriteable;

import Common.Buffers.CopyBufferManager;

import ScriptEngine.ScriptResult;
import ScriptEngine.ScriptRunner;

import com.google.common.collect.ImmutableList;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The unit's core: one instance that runs background tasks (parallel disk reads, the imager's
 * prefetch and double check) on a shared pool.
 */
public final class UnitCore
{
    private static final UnitCore __Instance = new UnitCore();

    /**
     * Grows with demand, so reads of several disks at once run in parallel; its threads are
     * daemons, so a pending task never keeps the program alive.
     */
    private final ExecutorService __Pool = Executors.newCachedThreadPool(r ->
    {
        Thread t = new Thread(r, "UnitCore");
        t.setDaemon(true);
        return t;
    });

    private UnitCore()
    {
    }

    public static UnitCore Instance()
    {
        return __Instance;
    }

    public <T> Future<T> RunAsync(Callable<T> task)
    {
        return __Pool.submit(task);
    }

    /**
     * The start: java MeltaNix.UnitCore PORTS_SETTING SCRIPT_FILE CHANNEL brings up the ports, runs
     * the script on the disk of the channel with that unique index, and exits with 0 only when the
     * script's result is OK.
     */
    public static void main(String[] args) throws Exception
    {
        System.exit(Start(args, System.out) == ScriptResult.OK ? 0 : 1);
    }

    /**
     * main without the exit. The buffers hold the largest read, 4096 sectors; there are no native
     * ones.
     */
    public static ScriptResult Start(String[] args, PrintStream output) throws Exception
    {
        ATAController[] controllers = PortsSetting.BringUp(Paths.get(args[0]));
        CopyBufferManager.Instance().Configure(32, 4096 * 512, ImmutableList.of());
        String script = Files.readString(Paths.get(args[1]));
        for (ATAController controller : controllers)
            for (ATAChannel channel : controller.Channels())
                if (channel.UniqueIndex() == Integer.parseInt(args[2]) && channel.Device() != null)
                    return ScriptRunner.Run(script, (ReadWriteable) channel.Device(), output);
        output.println("No disk on channel " + args[2]);
        return ScriptResult.Error;
    }
}
