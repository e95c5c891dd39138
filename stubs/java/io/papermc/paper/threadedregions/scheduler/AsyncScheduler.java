// Stand-in for Paper's AsyncScheduler: tasks run on threads away from the server thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class AsyncScheduler {
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, run -> {
        Thread thread = new Thread(run, "Paper Async Scheduler"); thread.setDaemon(true); return thread;
    });

    /**
     * Ignores plugin here; Paper cancels the task when that plugin disables.
     */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        ScheduledTask handle = new ScheduledTask() {};
        pool.schedule(() -> task.accept(handle), delay, unit);
        return handle;
    }

    public void shutdown() { pool.shutdownNow(); }
}
