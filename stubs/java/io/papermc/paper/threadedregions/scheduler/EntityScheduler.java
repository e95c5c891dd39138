// Stand-in for Paper's EntityScheduler of one player: tasks run on the server thread while the
// player is online, and the retired callback runs instead once the player has left.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class EntityScheduler {
    private final Player player;

    public EntityScheduler(Player player) { this.player = player; }

    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        return run(plugin, task -> run.run(), retired, delay) != null;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return run(plugin, task, retired, 1); }

    private ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, long delay) {
        if (!player.isOnline()) return null;
        return Bukkit.getServer().schedule(plugin, task -> {
            if (player.isOnline()) body.accept(task);
            else if (retired != null) retired.run();
        }, delay, 0);
    }
}
