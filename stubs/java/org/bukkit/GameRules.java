// Stand-in for Paper 1.21.11's org.bukkit.GameRules: the twelve boolean rules with vanilla defaults.
package org.bukkit;

import java.util.List;

public final class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>("immediate_respawn", false);
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fall_damage", true);
    public static final GameRule<Boolean> DROWNING_DAMAGE = new GameRule<>("drowning_damage", true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>("natural_health_regeneration", true);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>("show_death_messages", true);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
    public static final GameRule<Boolean> SPAWN_PHANTOMS = new GameRule<>("spawn_phantoms", true);
    public static final GameRule<Boolean> PVP = new GameRule<>("pvp", true);
    static final List<GameRule<Boolean>> ALL = List.of(KEEP_INVENTORY, MOB_GRIEFING, ADVANCE_TIME, ADVANCE_WEATHER, IMMEDIATE_RESPAWN,
            FALL_DAMAGE, DROWNING_DAMAGE, NATURAL_HEALTH_REGENERATION, SHOW_DEATH_MESSAGES, SPAWN_MOBS, SPAWN_PHANTOMS, PVP);
}
