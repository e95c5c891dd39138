// Stand-in for Paper's org.bukkit.World: name, UUID, environment, spawn, counts and the boolean game rules.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class World {
    public enum Environment { NORMAL }

    private final String name;
    private final UUID id;
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    /** Rules whose writes this world refuses, as a protected world would. */
    public final Set<GameRule<?>> locked = new HashSet<>();

    public World(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        for (GameRule<Boolean> rule : GameRules.ALL) rules.put(rule, rule.defaultValue);
    }

    public String getName() { return name; }
    public UUID getUID() { return id; }
    public Environment getEnvironment() { return Environment.NORMAL; }
    /**
     * Fixed spawn here; Paper gives the world's set spawn point.
     */
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    /**
     * Fixed counts here; Paper reports the world's currently loaded chunks, entities and ticking
     * block entities.
     */
    public int getChunkCount() { return 441; }
    public int getEntityCount() { return 0; }
    public int getTickableTileEntityCount() { return 0; }
    public int getPlayerCount() { return (int) Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).count(); }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.get(rule); }

    public synchronized <T> boolean setGameRule(GameRule<T> rule, T value) {
        if (rule == null || value == null || locked.contains(rule) || !rules.containsKey(rule)) return false;
        rules.put(rule, value);
        return true;
    }
}
