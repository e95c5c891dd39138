/*
 * Reads and writes a fixed set of boolean game rules per world. snapshot lists up to thirty worlds
 * with their readable rule values. apply takes a request naming a world, the values the reviewer
 * saw, the new values and an expiry. It checks these against fresh values through
 * WorldRulePlan.validate, then writes each change and reads it back. On any failure it tries to
 * restore the reviewed values.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.World;

final class WorldControls {

    /**
     * Its keys must stay the same as WorldRulePlan.RULES, because apply looks up here only names
     * that validate accepted, and RULES.get returns null for a name absent from this map.
     */
    private static final Map<String, GameRule<Boolean>> RULES = Map.ofEntries(
        Map.entry("keep_inventory", GameRules.KEEP_INVENTORY),
        Map.entry("mob_griefing", GameRules.MOB_GRIEFING),
        Map.entry("advance_time", GameRules.ADVANCE_TIME),
        Map.entry("advance_weather", GameRules.ADVANCE_WEATHER),
        Map.entry("immediate_respawn", GameRules.IMMEDIATE_RESPAWN),
        Map.entry("fall_damage", GameRules.FALL_DAMAGE),
        Map.entry("drowning_damage", GameRules.DROWNING_DAMAGE),
        Map.entry("natural_health_regeneration", GameRules.NATURAL_HEALTH_REGENERATION),
        Map.entry("show_death_messages", GameRules.SHOW_DEATH_MESSAGES),
        Map.entry("spawn_mobs", GameRules.SPAWN_MOBS),
        Map.entry("spawn_phantoms", GameRules.SPAWN_PHANTOMS),
        Map.entry("pvp", GameRules.PVP)
    );

    /**
     * Omits rules whose value comes back null, so such a rule fails the expected comparison in
     * validate.
     */
    private static Map<String, Boolean> read(World world) {
        var values = new LinkedHashMap<String, Boolean>();
        for (var entry : RULES.entrySet()) {
            Boolean value = world.getGameRuleValue(entry.getValue());
            if (value != null) {
                values.put(entry.getKey(), value);
            }
        }
        return values;
    }

    static JsonArray snapshot() {
        var worlds = new JsonArray();
        for (var world : Bukkit.getWorlds().stream().limit(30).toList()) {
            var item = new JsonObject();
            var rules = new JsonObject();
            item.addProperty("id", world.getUID().toString());
            String name = world.getName();
            item.addProperty("name", name.substring(0, Math.min(100, name.length())));
            item.addProperty("environment", world.getEnvironment().name());
            read(world).forEach(rules::addProperty);
            item.add("rules", rules);
            worlds.add(item);
        }
        return worlds;
    }

    /**
     * Only checks that every value is a JSON boolean; which names are allowed and how many is left
     * to WorldRulePlan.validate.
     */
    private static Map<String, Boolean> booleans(JsonObject root, String name) {
        if (!root.has(name) || !root.get(name).isJsonObject()) {
            throw new IllegalArgumentException("Expected named boolean rules");
        }
        var values = new LinkedHashMap<String, Boolean>();
        for (var entry : root.getAsJsonObject(name).entrySet()) {
            var value = entry.getValue();
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Expected boolean rule value");
            }
            values.put(entry.getKey(), value.getAsBoolean());
        }
        return values;
    }

    static String apply(JsonObject root) {
        if (!root.keySet().equals(Set.of("world_id", "expected", "changes", "expires"))) {
            throw new IllegalArgumentException("Unexpected world fields");
        }
        String idText = root.get("world_id").getAsString();
        var id = UUID.fromString(idText);
        // UUID.fromString accepts some non-canonical spellings, so the text must round-trip to the
        // same lowercase form.
        if (!id.toString().equals(idText)) {
            throw new IllegalArgumentException("Invalid world identity");
        }
        World world = Bukkit.getWorld(id);
        if (world == null) {
            throw new IllegalArgumentException("World no longer loaded");
        }
        var expected = booleans(root, "expected");
        var changes = booleans(root, "changes");
        String expiresText = root.get("expires").getAsString();
        // Exactly ten digits, so signs, decimals and other lengths fail before parsing, and
        // parseLong cannot overflow.
        if (!expiresText.matches("[0-9]{10}")) {
            throw new IllegalArgumentException("Invalid expiry");
        }
        // Validation uses values read just now, so a rule changed since review aborts before
        // anything is written.
        WorldRulePlan.validate(read(world), expected, changes,
            Long.parseLong(expiresText), Instant.now().getEpochSecond());
        var changed = new ArrayList<String>();
        try {
            for (var change : changes.entrySet()) {
                if (!world.setGameRule(RULES.get(change.getKey()), change.getValue())) {
                    throw new IllegalStateException("Rule rejected");
                }
                changed.add(change.getKey());
            }
            // Every rule is read back after all writes, so a value that did not stick is caught
            // even when setGameRule returned true.
            var after = read(world);
            for (var change : changes.entrySet()) {
                if (!change.getValue().equals(after.get(change.getKey()))) {
                    throw new IllegalStateException("Readback differed");
                }
            }
        } catch (RuntimeException source) {
            for (String name : changed) {
                try {
                    // A rule is restored only while it still holds the value written here, so a
                    // later change by something else is left alone. Example: keep_inventory
                    // reviewed false and set true, then another rule's readback fails;
                    // keep_inventory goes back to false.
                    if (changes.get(name).equals(world.getGameRuleValue(RULES.get(name)))) {
                        world.setGameRule(RULES.get(name), expected.get(name));
                    }
                } catch (RuntimeException ignored) {
                    // Rollback is best effort; manual inspection is the fallback.
                }
            }
            throw new IllegalStateException(
                "World write failed; rollback attempted. Inspect fresh world values before retrying."
            );
        }
        return "World rules written and read back for " + world.getName()
            + ". Other plugins may still affect gameplay.";
    }
}
