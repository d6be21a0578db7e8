package Common.Pools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool for background tasks (erasers, scanners, hash and entropy work). Its threads are
 * daemons, so a pending task never keeps the program alive.
 */
public final class AtolaThreadPool
{
	private static final AtolaThreadPool __Instance= new AtolaThreadPool();

	private final ExecutorService __Executor= Executors.newCachedThreadPool(r -> {
		final Thread t= new Thread(r, "pool worker");
		t.setDaemon(true);
		return t;
	});

	private AtolaThreadPool()
	{
	}

	public static AtolaThreadPool Instance()
	{
		return __Instance;
	}

	/**
	 * Starts the task and returns at once: a worker that is a Thread is started itself, so callers
	 * can join it; any other task runs on a pool thread.
	 */
	public void Run(Runnable task)
	{
		if (task instanceof Thread)
		{
			((Thread) task).setDaemon(true);
			((Thread) task).start();
		}
		else
			__Executor.execute(task);
	}
}
