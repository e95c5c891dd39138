// Stand-in for a Paper 1.21.11 server (org.bukkit.Server): plain state in fields and one server thread
// that ticks 20 times a second, runs the scheduled tasks and measures its own TPS and tick time.
// It names itself "Paper", or "Folia" when built as one. No Minecraft logic.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class Server {
    private final boolean folia;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<OfflinePlayer> operators = new LinkedHashSet<>();
    private final World world = new World("world");
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler(this);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final CommandSender console = () -> "CONSOLE";
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final long[] tickStarts = new long[100];
    private final long[] tickLengths = new long[100];
    private final Thread thread;
    private volatile boolean running = true;
    private volatile int maxPlayers = 20;
    private long tick;

    /** One scheduled task: due on a tick, repeated every period ticks when period is above 0. */
    public final class Task implements ScheduledTask {
        final Plugin owner; final Consumer<ScheduledTask> body; final long period; long due;
        Task(Plugin owner, Consumer<ScheduledTask> body, long delay, long period) { this.owner = owner; this.body = body; this.period = period; this.due = tick + Math.max(1, delay); }
    }

    public Server(boolean folia) {
        this.folia = folia;
        thread = new Thread(this::loop, "Server thread");
        thread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long started = System.nanoTime();
            int slot = (int) (tick % 100);
            tickStarts[slot] = started;
            tick++;
            for (Task task : tasks) {
                if (task.due > tick) continue;
                if (task.period > 0) task.due = tick + task.period; else tasks.remove(task);
                try { task.body.accept(task); } catch (Throwable error) { logger.warning("Task of " + (task.owner == null ? "the server" : task.owner.getName()) + " failed: " + error); }
            }
            tickLengths[slot] = System.nanoTime() - started;
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException stopped) { return; }
            else next = System.nanoTime();
        }
    }

    /** Runs a task on the server thread after delay ticks, and every period ticks when period is above 0. */
    public Task schedule(Plugin owner, Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(owner, body, delay, period);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin owner) { tasks.removeIf(task -> task.owner == owner); }
    public void shutdown() { running = false; thread.interrupt(); asyncScheduler.shutdown(); }

    public String getName() { return folia ? "Folia" : "Paper"; }
    public String getMinecraftVersion() { return "1.21.11"; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Logger getLogger() { return logger; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public CommandSender getConsoleSender() { return console; }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int value) { maxPlayers = value; }
    public List<World> getWorlds() { return List.of(world); }
    public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }
    public synchronized Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    /**
     * Matches the exact case of the name; Bukkit's getPlayerExact ignores case.
     */
    public synchronized Player getPlayerExact(String name) { return online.get(name); }
    public synchronized Set<OfflinePlayer> getOperators() { return Set.copyOf(operators); }

    public synchronized void addPlayer(Player player, boolean op) {
        online.put(player.getName(), player);
        if (op) operators.add(player);
    }

    public synchronized void removePlayer(Player player) { online.remove(player.getName()); }

    /**
     * Only prints the line and always returns true; Bukkit runs the command and returns false when
     * none matches.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        System.out.println("[" + sender.getName() + "] /" + line);
        return true;
    }

    /** TPS over the last 100 ticks, at most 20, for the 1, 5 and 15 minute slots alike. */
    public double[] getTPS() {
        long newest = tickStarts[(int) ((tick + 99) % 100)], oldest = tickStarts[(int) (tick % 100)];
        double tps = tick < 100 || newest <= oldest ? 20 : Math.min(20, 99 * 1e9 / (newest - oldest));
        return new double[] { tps, tps, tps };
    }

    /** Milliseconds spent in a tick, averaged over the last 100 ticks. */
    public double getAverageTickTime() {
        long count = Math.min(100, tick), total = 0;
        for (int i = 0; i < count; i++) total += tickLengths[i];
        return count == 0 ? 0 : total / (double) count / 1e6;
    }
}
