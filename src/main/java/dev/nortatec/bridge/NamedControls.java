/*
 * Turns a dashboard action type and its named fields into one Minecraft console command string, or
 * null when the type is unknown or any field fails its check. Fixed values come from small literal
 * sets, and player names and free text pass validName and validText before they are joined into
 * the command, so callers can treat null as a rejection. expanded reports which types belong to
 * the extended group: every "rule_" type plus a listed set of player, time and weather presets.
 */
package dev.nortatec.bridge;

import java.util.Set;
import java.util.function.Function;

final class NamedControls {
    /**
     * Game rule names accepted after the "rule_" prefix; any other rule name makes command return
     * null.
     */
    private static final Set<String> RULES = Set.of("keep_inventory", "mob_griefing", "advance_time", "advance_weather", "immediate_respawn", "fall_damage", "drowning_damage", "natural_health_regeneration", "show_death_messages", "spawn_mobs", "spawn_phantoms", "pvp");

    /**
     * Only the prefix is tested here, so "rule_unknown" counts as expanded even though command
     * returns null for it.
     */
    static boolean expanded(String type) {
        return type.startsWith("rule_") || Set.of("gamemode", "tell", "experience_levels", "night_vision", "clear_effects", "time_preset", "weather_preset").contains(type);
    }

    /**
     * field is asked for player, message and value for every type, including types that use none
     * of them, such as save.
     */
    static String command(String type, Function<String, String> field) {
        String player = field.apply("player");
        String message = field.apply("message");
        String value = field.apply("value");
        if (type.startsWith("rule_")) {
            // Drops the five-character "rule_" prefix, so "rule_pvp" gives "pvp".
            String rule = type.substring(5);
            // The value must be exactly "true" or "false", and the rule is set in the overworld
            // dimension.
            return RULES.contains(rule) && Set.of("true", "false").contains(value) ? "minecraft:execute in minecraft:overworld run minecraft:gamerule minecraft:" + rule + " " + value : null;
        }
        return switch (type) {
            case "say" -> validText(message, 180) ? "minecraft:say " + message : null;
            // kick and ban share one format and the type becomes the command name, so kick with
            // player Steve_01 and message griefing gives "minecraft:kick Steve_01 griefing".
            case "kick", "ban" -> validName(player) && validText(message, 100) ? "minecraft:" + type + " " + player + " " + message : null;
            case "pardon" -> validName(player) ? "minecraft:pardon " + player : null;
            case "time" -> Set.of("day", "night").contains(value) ? "minecraft:time set " + value : null;
            case "weather" -> Set.of("clear", "rain").contains(value) ? "minecraft:weather " + value : null;
            case "save" -> "minecraft:save-all flush";
            case "difficulty" -> Set.of("peaceful", "easy", "normal", "hard").contains(value) ? "minecraft:difficulty " + value : null;
            case "whitelist" -> Set.of("on", "off").contains(value) ? "minecraft:whitelist " + value : null;
            case "whitelist_add", "whitelist_remove" -> validName(player) ? "minecraft:whitelist " + (type.equals("whitelist_add") ? "add" : "remove") + " " + player : null;
            case "gamemode" -> validName(player) && Set.of("survival", "creative", "adventure", "spectator").contains(value) ? "minecraft:gamemode " + value + " " + player : null;
            case "tell" -> validName(player) && validText(message, 180) ? "minecraft:tell " + player + " " + message : null;
            case "experience_levels" -> validName(player) && Set.of("1", "5", "10", "25", "50").contains(value) ? "minecraft:experience add " + player + " " + value + " levels" : null;
            // Gives night vision for 300 seconds at amplifier 0, and the final true hides the
            // effect particles.
            case "night_vision" -> validName(player) ? "minecraft:effect give " + player + " minecraft:night_vision 300 0 true" : null;
            case "clear_effects" -> validName(player) ? "minecraft:effect clear " + player : null;
            case "time_preset" -> Set.of("day", "noon", "night", "midnight").contains(value) ? "minecraft:execute in minecraft:overworld run minecraft:time set " + value : null;
            case "weather_preset" -> Set.of("clear", "rain", "thunder").contains(value) ? "minecraft:execute in minecraft:overworld run minecraft:weather " + value : null;
            default -> null;
        };
    }

    static boolean validName(String name) {
        // Allows 3 to 16 letters, digits or underscores; spaces are excluded, so a name cannot add
        // further command arguments.
        return name != null && name.matches("[A-Za-z0-9_]{3,16}");
    }

    // Rejects control characters and the section sign used for formatting codes.
    static boolean validText(String text, int limit) {
        // Blank text fails, and the limit counts UTF-16 chars, so a 181-char message fails the 180
        // limit used by say and tell.
        return text != null && !text.isBlank() && text.length() <= limit && text.chars().noneMatch(ch -> ch < 32 || ch == 167);
    }
}
