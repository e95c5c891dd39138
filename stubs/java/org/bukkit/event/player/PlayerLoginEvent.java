// Stand-in for Paper's org.bukkit.event.player.PlayerLoginEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    /**
     * Only ALLOWED exists here, and there is no disallow; Bukkit also has four KICK_ results.
     */
    public enum Result { ALLOWED }

    private final Result result;

    public PlayerLoginEvent(Player player, Result result) { super(player); this.result = result; }
    public Result getResult() { return result; }
}
