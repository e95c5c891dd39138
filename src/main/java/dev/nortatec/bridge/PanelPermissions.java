/*
 * Decides what an additional dashboard connection may do and what the bridge tells it about
 * itself. origin checks and normalizes the dashboard address. actions maps the observe, moderate
 * and control access levels to the action types they allow, and permits and fresh gate each
 * incoming action. heartbeat copies a server snapshot and adds capabilities and flags that depend
 * on the access level, the server version and the software field.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class PanelPermissions {
    /**
     * Every type here is also in CONTROL, so moderate access grants a subset of control access.
     */
    static final Set<String> MODERATION = Set.of("say", "tell", "kick", "ban", "pardon", "whitelist_add", "whitelist_remove");
    /**
     * permits tests exact membership, so an action type string must match one of these entries
     * character for character.
     */
    static final Set<String> CONTROL = Set.of(
            "say", "kick", "time", "weather", "save", "difficulty", "whitelist_add", "whitelist_remove", "whitelist",
            "ban", "pardon", "gamemode", "tell", "experience_levels", "night_vision", "clear_effects", "time_preset",
            "weather_preset", "rule_keep_inventory", "rule_mob_griefing", "rule_advance_time", "rule_advance_weather",
            "rule_immediate_respawn", "rule_fall_damage", "rule_drowning_damage", "rule_natural_health_regeneration",
            "rule_show_death_messages", "rule_spawn_mobs", "rule_spawn_phantoms", "rule_pvp", "personal_time",
            "personal_weather", "compass_spawn", "environment_rescue", "announcement", "clear_announcements",
            "heal", "feed", "give_effect", "remove_effect", "weather_clear_for", "weather_rain_for", "weather_storm_for",
            "idle_timeout", "player_limit",
            "number_rule_players_sleeping_percentage", "number_rule_random_tick_speed", "number_rule_respawn_radius",
            "extra_rule_fire_damage", "extra_rule_freeze_damage", "extra_rule_tnt_explodes", "extra_rule_raids",
            "extra_rule_spawn_patrols", "extra_rule_spawn_wandering_traders", "extra_rule_spawn_wardens",
            "extra_rule_locator_bar", "extra_rule_block_drops", "extra_rule_mob_drops",
            "extra_rule_show_advancement_messages", "extra_rule_spread_vines",
            "world_rules");

    static String origin(String value) {
        try {
            URI uri = URI.create(value.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            // getHost is null for relative or unparsable authorities, and the path may only be
            // empty or a single slash.
            if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !(uri.getPath().isEmpty() || uri.getPath().equals("/"))) throw new IllegalArgumentException();
            boolean loopback = Set.of("localhost", "127.0.0.1", "[::1]").contains(host.toLowerCase(Locale.ROOT));
            if (!"https".equals(scheme) && (!"http".equals(scheme) || !loopback || uri.getPort() <= 0)) throw new IllegalArgumentException();
            // An explicit port of 0 or one above 65535 is refused for both schemes.
            if (uri.getPort() == 0 || uri.getPort() > 65535) throw new IllegalArgumentException();
            return new URI(scheme, null, host.toLowerCase(Locale.ROOT), scheme.equals("https") && uri.getPort() == 443 ? -1 : uri.getPort(), null, null, null).toASCIIString();
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Use an HTTPS origin without credentials, path, query or fragment. HTTP is limited to loopback with a port.");
        }
    }

    /**
     * Any other access string throws, which the PanelSession constructor relies on to reject bad
     * levels early.
     */
    static Set<String> actions(String access) {
        return switch (access) {
            case "observe" -> Set.of();
            case "moderate" -> MODERATION;
            case "control" -> CONTROL;
            default -> throw new IllegalArgumentException("Unknown dashboard access level");
        };
    }

    static boolean permits(String access, String type) {
        return actions(access).contains(type);
    }

    // Accepts only expiry times in the near future, about two minutes at most.
    static boolean fresh(JsonObject payload, long now) {
        JsonElement value = payload.get("expires");
        // The expiry must be a JSON number written as 1 to 12 digits, so decimals, negatives and
        // quoted strings all fail.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !value.getAsString().matches("[0-9]{1,12}")) return false;
        long expires = value.getAsLong();
        // Times are in seconds and the accepted window is (now, now + 121]; with now 1000, values
        // 1001 to 1121 pass, while 1000 and 1122 fail.
        return now < expires && expires <= now + 121L;
    }

    /**
     * Works on a deep copy so the caller's snapshot is not changed; the snapshot must contain
     * version and software fields.
     */
    static JsonObject heartbeat(JsonObject payload, String access, String label) {
        JsonObject value = payload.deepCopy();
        value.remove("linked_dashboards");
        JsonArray capabilities = new JsonArray();
        for (String capability : List.of("performance-heap-v1", "health-v1", "plugin-descriptors-v1")) capabilities.add(capability);
        // Control capabilities and commands are offered only when the version is exactly
        // "1.21.11".
        boolean supported = value.get("version").getAsString().equals("1.21.11");
        boolean paper = value.get("software").getAsString().equalsIgnoreCase("Paper");
        // Moderate access gets only server-controls-v1, control access gets v1 plus the four
        // below, and v3 also needs the paper flag.
        if (!access.equals("observe") && supported) capabilities.add("server-controls-v1");
        if (access.equals("control") && supported) {
            capabilities.add("server-controls-v2");
            capabilities.add("screen-announcements-v1");
            capabilities.add("player-controls-v1");
            capabilities.add("world-rules-v1");
            if (paper) capabilities.add("server-controls-v3");
        }
        value.add("capabilities", capabilities);
        // Matches the condition that adds server-controls-v1, so the flag and that capability
        // always agree.
        value.addProperty("commands_enabled", !access.equals("observe") && supported);
        value.addProperty("plugin_install_enabled", false);
        value.addProperty("config_sync_enabled", false);
        value.addProperty("config_sync_policy", "disabled");
        value.addProperty("command_desk_available", false);
        value.remove("desk_features");
        value.addProperty("connection_role", "additional");
        value.addProperty("connection_access", access);
        value.addProperty("connection_label", label);
        JsonArray allowed = new JsonArray();
        // Sorting keeps the list in a stable order from one heartbeat to the next.
        actions(access).stream().sorted().forEach(allowed::add);
        value.add("allowed_control_types", allowed);
        return value;
    }
}
