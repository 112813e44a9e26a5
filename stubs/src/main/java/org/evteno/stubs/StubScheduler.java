// Stand-in for a Minecraft server's scheduler (not the real thing): a main thread and a pool for the rest.
package org.evteno.stubs;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StubScheduler implements BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final ExecutorService main = Executors.newSingleThreadExecutor(daemon("Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, daemon("Async task"));

    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Runs the work on the main thread and waits until it is done. */
    void callSync(Runnable work) {
        try {
            main.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return handle(main.submit(logged(plugin, task)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return handle(async.submit(logged(plugin, task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or less throws here, while Bukkit treats a period of 0 as one tick.
        return handle(async.scheduleAtFixedRate(logged(plugin, task), delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    private static BukkitTask handle(Future<?> future) {
        return () -> future.cancel(false);
    }

    /** A task that throws is logged, and a repeating one goes on. */
    private static Runnable logged(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "A task threw an exception", e);
            }
        };
    }

    /** Stops repeating tasks and lets the tasks already handed in finish. */
    void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
        main.shutdown();
        main.awaitTermination(10, TimeUnit.SECONDS);
    }
}
