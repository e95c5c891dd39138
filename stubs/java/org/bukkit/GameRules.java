// Stand-in for Paper 1.21.11's org.bukkit.GameRules: the twelve boolean rules with vanilla defaults.
package org.bukkit;

import java.util.List;

/**
 * Holds only twelve boolean rules; the game itself has more, integer ones among them, such as the
 * random tick speed.
 */
public final class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>(false);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>(true);
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>(true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>(true);
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>(false);
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>(true);
    public static final GameRule<Boolean> DROWNING_DAMAGE = new GameRule<>(true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>(true);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>(true);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>(true);
    public static final GameRule<Boolean> SPAWN_PHANTOMS = new GameRule<>(true);
    public static final GameRule<Boolean> PVP = new GameRule<>(true);
    static final List<GameRule<Boolean>> ALL = List.of(KEEP_INVENTORY, MOB_GRIEFING, ADVANCE_TIME, ADVANCE_WEATHER, IMMEDIATE_RESPAWN,
            FALL_DAMAGE, DROWNING_DAMAGE, NATURAL_HEALTH_REGENERATION, SHOW_DEATH_MESSAGES, SPAWN_MOBS, SPAWN_PHANTOMS, PVP);
}
