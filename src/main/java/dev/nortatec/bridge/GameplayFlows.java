/*
 * Turns JSON flow definitions into rules that show titles, action bars or a chime to players on
 * join, respawn, world entry or entry into a block box. accepted replaces the whole rule list at
 * once, and one invalid definition leaves the list empty. The cooldowns and regions maps key their
 * state by "id:version:player-uuid", playerRate holds one entry per player, and hits counts
 * deliveries per rule id until counts reports them and ackCounts subtracts them. Every non-private
 * method is synchronized, so deliver, which is called only from fire and region, runs under the
 * same lock.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class GameplayFlows {
    /**
     * An action kind is one of title, actionbar or chime, and parse allows each kind at most once
     * per rule.
     */
    record Action(String kind, String text, String subtitle, String colour) {}
    /**
     * The box holds minX, minY, minZ, maxX, maxY, maxZ, which is the order region compares
     * against, and until is the deadline that matches checks.
     */
    record Rule(String id, int version, String trigger, UUID world, String player, List<Integer> box, int cooldown, List<Action> actions, long until) {}

    private final JavaPlugin plugin; private final boolean allowed; private List<Rule> rules = List.of();
    /**
     * A regions value records whether the player was inside the box at the last sample.
     */
    private final Map<String, Long> cooldowns = new HashMap<>(); private final Map<String, Boolean> regions = new HashMap<>();
    private final Map<UUID, Long> playerRate = new HashMap<>(); private final Map<String, Integer> hits = new HashMap<>();
    GameplayFlows(JavaPlugin plugin, boolean allowed) { this.plugin = plugin; this.allowed = allowed; }

    /**
     * Only unknown fields are rejected here; a missing field shows up later as a runtime exception
     * from get(...) returning null.
     */
    static void keys(JsonObject object, Set<String> allowedKeys) { if (!allowedKeys.containsAll(object.keySet())) throw new IllegalArgumentException("Unexpected flow fields"); }
    /**
     * An absent field yields an empty string. Text over 120 chars, control characters, DEL or the
     * section sign are rejected.
     */
    static String text(JsonObject object, String name) { var v = object.has(name) ? object.get(name).getAsString() : ""; if (v.length() > 120 || v.chars().anyMatch(c -> c < 32 || c == 127 || c == '§')) throw new IllegalArgumentException(); return v; }
    /**
     * The string form must be plain digits, so 1.0 or 1e3 fail even if in range; for example 30
     * passes for the range 10..120.
     */
    static int integer(JsonElement element, int min, int max) { if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber() || !element.getAsString().matches("-?[0-9]+")) throw new IllegalArgumentException(); int value = element.getAsInt(); if (value < min || value > max) throw new IllegalArgumentException(); return value; }

    static Rule parse(JsonObject root) {
        keys(root, Set.of("id", "version", "definition", "remaining_ms"));
        // An id must be exactly 24 lowercase hex characters.
        var id = root.get("id").getAsString(); if (!id.matches("[a-f0-9]{24}")) throw new IllegalArgumentException();
        // remaining_ms must be 1 to 45,000 and later becomes the rule's until deadline.
        var version = integer(root.get("version"), 1, Integer.MAX_VALUE); var remaining = integer(root.get("remaining_ms"), 1, 45_000);
        var definition = root.getAsJsonObject("definition"); keys(definition, Set.of("name", "trigger", "world", "bounds", "player", "cooldown_seconds", "actions"));
        var trigger = definition.get("trigger").getAsString(); if (!Set.of("join", "respawn", "world_entry", "region_entry").contains(trigger)) throw new IllegalArgumentException();
        // An absent or null world means the rule applies in any world; a malformed UUID throws
        // IllegalArgumentException.
        UUID world = definition.has("world") && !definition.get("world").isJsonNull() ? UUID.fromString(definition.get("world").getAsString()) : null;
        // An empty player name means any player.
        var player = definition.get("player").getAsString(); if (!player.isEmpty() && !PlayerWorkspace.name(player)) throw new IllegalArgumentException();
        // The range check rejects non-numbers, then only 10, 30, 60 or 120 seconds are accepted.
        var cooldown = integer(definition.get("cooldown_seconds"), 10, 120); if (!Set.of(10, 30, 60, 120).contains(cooldown)) throw new IllegalArgumentException();
        List<Integer> bounds = new ArrayList<>(); JsonArray input = definition.getAsJsonArray("bounds");
        if (trigger.equals("region_entry")) {
            if (world == null || input.size() != 6) throw new IllegalArgumentException();
            // Indexes 1 and 4 are Y and allow ±2048, while X and Z allow ±30,000,000.
            for (int i = 0; i < 6; i++) bounds.add(integer(input.get(i), i % 3 == 1 ? -2048 : -30_000_000, i % 3 == 1 ? 2048 : 30_000_000));
            // Each min must not exceed its max, and the spans are capped at 4096 on X and Z and
            // 1024 on Y; for example [0,60,0,100,70,100] passes.
            if (bounds.get(0) > bounds.get(3) || bounds.get(1) > bounds.get(4) || bounds.get(2) > bounds.get(5) || bounds.get(3) - bounds.get(0) > 4096 || bounds.get(4) - bounds.get(1) > 1024 || bounds.get(5) - bounds.get(2) > 4096) throw new IllegalArgumentException();
        } else if (!input.isEmpty()) throw new IllegalArgumentException();
        // seen makes each action kind unique, so with three kinds at most three actions exist.
        List<Action> actions = new ArrayList<>(); Set<String> seen = new HashSet<>(); JsonArray actionArray = definition.getAsJsonArray("actions");
        if (actionArray.isEmpty() || actionArray.size() > 3) throw new IllegalArgumentException();
        for (JsonElement element : actionArray) {
            JsonObject a = element.getAsJsonObject(); keys(a, Set.of("kind", "text", "subtitle", "colour"));
            var kind = a.get("kind").getAsString(); var body = text(a, "text"); var subtitle = text(a, "subtitle"); var colour = a.get("colour").getAsString();
            // A chime carries no text, while title and actionbar need non-blank text, only a title
            // may have a subtitle, and the colour must be #rrggbb.
            if (!Set.of("title", "actionbar", "chime").contains(kind) || !seen.add(kind) || !colour.matches("#[0-9a-fA-F]{6}") || (kind.equals("chime") ? !body.isEmpty() || !subtitle.isEmpty() : body.isBlank()) || (!kind.equals("title") && !subtitle.isEmpty())) throw new IllegalArgumentException();
            actions.add(new Action(kind, body, subtitle, colour));
        }
        return new Rule(id, version, trigger, world, player, List.copyOf(bounds), cooldown, List.copyOf(actions), PlayerWorkspace.deadline(remaining, 45_000L));
    }

    synchronized JsonArray counts() { JsonArray array = new JsonArray(); hits.forEach((id, count) -> { if (count > 0) { JsonObject object = new JsonObject(); object.addProperty("id", id); object.addProperty("count", count); array.add(object); } }); return array; }
    /**
     * The acknowledged amount is subtracted rather than cleared, so hits made after counts was
     * read survive; for example 7 minus an acknowledged 5 leaves 2, and ids not present are
     * ignored.
     */
    synchronized void ackCounts(JsonArray acknowledged) { for (JsonElement element : acknowledged) { var object = element.getAsJsonObject(); hits.computeIfPresent(object.get("id").getAsString(), (id, count) -> Math.max(0, count - object.get("count").getAsInt())); } }

    synchronized void accepted(JsonArray active, JsonArray definitions) {
        // Acknowledgement happens even when flows are disabled or the definitions are rejected.
        ackCounts(active); if (!allowed) { rules = List.of(); return; }
        List<Rule> parsed = new ArrayList<>(); Set<String> ids = new HashSet<>();
        // More than 16 definitions, a duplicate id or any parse failure empties the rules and
        // returns, leaving the per-player maps as they were.
        try { if (definitions.size() > 16) throw new IllegalArgumentException(); for (JsonElement element : definitions) { Rule rule = parse(element.getAsJsonObject()); if (!ids.add(rule.id)) throw new IllegalArgumentException(); parsed.add(rule); } }
        catch (RuntimeException rejected) { rules = List.of(); return; }
        // Per-player state survives only for the same id and version, so a new version starts with
        // no cooldown or region memory.
        rules = List.copyOf(parsed); Set<String> prefixes = new HashSet<>(); rules.forEach(r -> prefixes.add(r.id + ":" + r.version + ":"));
        cooldowns.keySet().removeIf(key -> prefixes.stream().noneMatch(key::startsWith)); regions.keySet().removeIf(key -> prefixes.stream().noneMatch(key::startsWith));
        // Zero counts of dropped rules go first; nonzero counts stay until acknowledged.
        hits.entrySet().removeIf(entry -> entry.getValue() == 0 && !ids.contains(entry.getKey()));
        // If more than 20 ids remain, counts for inactive rules are dropped even when
        // unacknowledged.
        if (hits.size() > 20) hits.keySet().removeIf(id -> !ids.contains(id));
    }

    private boolean matches(Rule rule, Player player) { return PlayerWorkspace.alive(rule.until) && (rule.world == null || rule.world.equals(player.getWorld().getUID())) && (rule.player.isEmpty() || rule.player.equalsIgnoreCase(player.getName())); }
    private String key(Rule rule, Player player) { return rule.id + ":" + rule.version + ":" + player.getUniqueId(); }

    synchronized void fire(Player player, String trigger) { if (!allowed) return; for (Rule rule : rules) if (rule.trigger.equals(trigger) && matches(rule, player)) deliver(rule, player); }
    synchronized void region(Player player, Location location) {
        if (!allowed) return;
        for (Rule rule : rules) {
            if (!rule.trigger.equals("region_entry") || !matches(rule, player)) continue;
            // The bounds are inclusive on block coordinates.
            var b = rule.box; boolean inside = location.getBlockX() >= b.get(0) && location.getBlockX() <= b.get(3) && location.getBlockY() >= b.get(1) && location.getBlockY() <= b.get(4) && location.getBlockZ() >= b.get(2) && location.getBlockZ() <= b.get(5);
            // At 4096 entries every remembered state is cleared, so the next sample per rule and
            // player only records and cannot fire.
            if (regions.size() >= 4096) regions.clear();
            // Only a known previous "outside" state counts as an entry.
            Boolean before = regions.put(key(rule, player), inside);
            if (Boolean.FALSE.equals(before) && inside) deliver(rule, player);
        }
    }
    private void deliver(Rule rule, Player player) {
        // nanoTime is monotonic, so cooldowns are unaffected by wall-clock changes.
        long now = System.nanoTime(); var key = key(rule, player);
        // The rule's per-player cooldown and a one-second limit across all rules for the player
        // must both have passed.
        if (now < cooldowns.getOrDefault(key, 0L) || now < playerRate.getOrDefault(player.getUniqueId(), 0L)) return;
        // When a map is full, expired entries are pruned; if it is still full, the delivery is
        // skipped rather than evicting live cooldowns.
        if (cooldowns.size() >= 4096) cooldowns.entrySet().removeIf(entry -> entry.getValue() < now);
        if (cooldowns.size() >= 4096) return;
        if (playerRate.size() >= 4096) playerRate.entrySet().removeIf(entry -> entry.getValue() < now);
        if (playerRate.size() >= 4096) return;
        // Cooldowns are set before the actions run, so a failing action still uses up the
        // cooldown; a 30-second cooldown adds 30,000,000,000 ns.
        cooldowns.put(key, now + rule.cooldown * 1_000_000_000L); playerRate.put(player.getUniqueId(), now + 1_000_000_000L);
        try {
            for (Action action : rule.actions) {
                // {player} in the text is replaced with the player's name.
                var colour = TextColor.fromHexString(action.colour); var component = Component.text(action.text.replace("{player}", player.getName()), colour);
                switch (action.kind) {
                    // The title fades in over 250 ms, stays 3 s and fades out over 500 ms.
                    case "title" -> player.showTitle(Title.title(component, Component.text(action.subtitle.replace("{player}", player.getName()), colour), Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(3), Duration.ofMillis(500))));
                    case "actionbar" -> player.sendActionBar(component);
                    case "chime" -> player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.6f, 1f);
                    default -> throw new IllegalArgumentException();
                }
            }
            // A hit is counted only when no action threw, for at most 20 distinct rule ids, capped
            // at 10,000 per id.
            if (hits.containsKey(rule.id) || hits.size() < 20) hits.merge(rule.id, 1, (a, b) -> Math.min(10_000, a + b));
        } catch (RuntimeException rejected) {}
    }
    /**
     * The ":"+uuid suffix matches the key format, which removes all of the player's state.
     */
    synchronized void forget(UUID id) { var suffix = ":" + id; cooldowns.keySet().removeIf(k -> k.endsWith(suffix)); regions.keySet().removeIf(k -> k.endsWith(suffix)); playerRate.remove(id); }
}
