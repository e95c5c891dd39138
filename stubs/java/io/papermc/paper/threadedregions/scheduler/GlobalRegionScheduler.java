// Stand-in for Paper's GlobalRegionScheduler: its tasks run on the stand-in server thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class GlobalRegionScheduler {
    private final Server server;

    public GlobalRegionScheduler(Server server) { this.server = server; }
    public void execute(Plugin plugin, Runnable run) { server.schedule(plugin, task -> run.run(), 1, 0); }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        // Clamps a period below 1 to 1; Paper throws instead.
        return server.schedule(plugin, task, delayTicks, Math.max(1, periodTicks));
    }
}
