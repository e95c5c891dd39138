/*
 * Turns a dashboard control type and its values, read through a lookup function, into one
 * Minecraft command, or null when any value falls outside fixed allow-lists. Every request needs
 * an expiry that validExpiry() accepts. handles() routes types here, keys() names the values each
 * type reads, and playerLimit() throws where command() would return null.
 */
package dev.nortatec.bridge;

import java.util.Map;
import java.util.Set;

final class ExpandedControls {
    static final Set<String> BOOLEAN_RULES = Set.of("fire_damage","freeze_damage","tnt_explodes","raids","spawn_patrols","spawn_wandering_traders","spawn_wardens","locator_bar","block_drops","mob_drops","show_advancement_messages","spread_vines");
    static final Map<String, Set<String>> NUMBERS = Map.of("players_sleeping_percentage", Set.of("25","50","75","100"), "random_tick_speed", Set.of("0","1","3","6"), "respawn_radius", Set.of("0","5","10","16","32"));
    static final Set<String> EFFECTS = Set.of("speed","haste","jump_boost","water_breathing","fire_resistance","slow_falling","dolphins_grace","luck");
    /**
     * Prefixes match any suffix; command() checks the rule name.
     */
    static boolean handles(String type) { return type.startsWith("extra_rule_") || type.startsWith("number_rule_") || Set.of("heal","feed","give_effect","remove_effect","weather_clear_for","weather_rain_for","weather_storm_for","idle_timeout","player_limit").contains(type); }
    /**
     * The default covers rules, weather, idle_timeout and player_limit.
     */
    static Set<String> keys(String type) { return switch(type){ case "heal","feed" -> Set.of("player","expires"); case "give_effect","remove_effect" -> Set.of("player","value","expires"); default -> Set.of("value","expires"); }; }
    /**
     * Ten digits, strictly after now and at most 121 later; with now 1000000000 it accepts
     * 1000000001 through 1000000121.
     */
    static boolean validExpiry(String value, long now) { return value != null && value.matches("[0-9]{10}") && Long.parseLong(value) > now && Long.parseLong(value) <= now + 121; }
    static String command(String type, java.util.function.Function<String, String> value, long now) {
        // A player name is checked only for the four player types.
        if (!validExpiry(value.apply("expires"), now)) return null; String player = value.apply("player"), selected = value.apply("value"); if (Set.of("heal","feed","give_effect","remove_effect").contains(type) && !NamedControls.validName(player)) return null; String prefix = "minecraft:execute in minecraft:overworld run minecraft:";
        // 11 is the length of "extra_rule_". The next line uses 12, the length of "number_rule_".
        if (type.startsWith("extra_rule_")) { String name = type.substring(11); return BOOLEAN_RULES.contains(name) && Set.of("true", "false").contains(selected) ? prefix + "gamerule minecraft:" + name + " " + selected : null; }
        if (type.startsWith("number_rule_")) { String name = type.substring(12); return NUMBERS.getOrDefault(name, Set.of()).contains(selected) ? prefix + "gamerule minecraft:" + name + " " + selected : null; }
        // Minutes become seconds; weather_rain_for with "15" gives "weather rain 900s".
        if (Set.of("weather_clear_for","weather_rain_for","weather_storm_for").contains(type) && Set.of("1","5","15","30").contains(selected)) return prefix + "weather " + (type.equals("weather_clear_for") ? "clear" : type.equals("weather_rain_for") ? "rain" : "thunder") + " " + (Integer.parseInt(selected) * 60) + "s";
        if (type.equals("idle_timeout") && Set.of("0","5","10","15","30","60").contains(selected)) return "minecraft:setidletimeout " + selected;
        // remove_effect also accepts night_vision, which give_effect never grants. Any other type
        // returns null, including player_limit.
        return switch(type){ case "heal" -> "minecraft:effect give " + player + " minecraft:instant_health 1 10 true"; case "feed" -> "minecraft:effect give " + player + " minecraft:saturation 1 5 true"; case "give_effect" -> EFFECTS.contains(selected) ? "minecraft:effect give " + player + " minecraft:" + selected + " 300 0 true" : null; case "remove_effect" -> EFFECTS.contains(selected) || selected.equals("night_vision") ? "minecraft:effect clear " + player + " minecraft:" + selected : null; default -> null; };
    }
    /**
     * Throws instead of returning null. The parse cannot fail because the value comes from the
     * fixed set.
     */
    static int playerLimit(java.util.function.Function<String, String> value, long now) { if (!validExpiry(value.apply("expires"), now) || !Set.of("5","10","20","30","50","100").contains(value.apply("value"))) throw new IllegalArgumentException("Invalid player limit"); return Integer.parseInt(value.apply("value")); }
}
