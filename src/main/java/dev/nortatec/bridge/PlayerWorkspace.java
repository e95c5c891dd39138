/*
 * Collects diagnostic player events and gameplay-flow counts into batches that a caller fetches
 * with batch() and confirms with accepted(), then runs the inspection jobs returned by each
 * confirmation and applies short-lived per-player controls. Only one batch is pending at a time.
 * Until it is confirmed it is served again unchanged for 90 seconds, and after that its events are
 * dropped and its counts acknowledged. The event deque and the pending batch are shared state
 * guarded by synchronized methods. Login, join and quit are recorded as events, while join,
 * respawn, world change and block-crossing moves are forwarded to the flows. Inspections and
 * controls move onto the player's own scheduler, are bounded by nanoTime deadlines and report
 * exactly once.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.WeatherType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

final class PlayerWorkspace implements Listener {
    final JavaPlugin plugin;
    /**
     * Gates inventory and ender_chest jobs, while diagnostics gates probe jobs and event
     * recording.
     */
    final boolean inspection;
    final boolean diagnostics;
    final GameplayFlows flows;
    /**
     * nanoTime instant until which events are recorded, renewed by each accepted batch and capped
     * at 45 seconds.
     */
    private volatile long diagnosticsUntil;
    /**
     * Holds at most 50 events, because event() drops the oldest one first.
     */
    private final ArrayDeque<JsonObject> events = new ArrayDeque<>();
    /**
     * Last batch handed out and not yet confirmed; pendingUntil is its 90-second nanoTime expiry.
     */
    private JsonObject pendingBatch;
    private long pendingUntil;
    PlayerWorkspace(JavaPlugin plugin, boolean inspection, boolean diagnostics, boolean flows) { this.plugin = plugin; this.inspection = inspection; this.diagnostics = diagnostics; this.flows = new GameplayFlows(plugin, flows); }

    /**
     * Accepts 3 to 16 ASCII letters, digits or underscores; null gives false.
     */
    static boolean name(String value) { return value != null && value.matches("[A-Za-z0-9_]{3,16}"); }
    /**
     * Removes control and surrogate characters, then keeps at most maxCodePoints code points, e.g.
     * "ab\ncd" with 3 gives "abc".
     */
    static String clean(String value, int maxCodePoints) { String cleaned = value.replaceAll("[\\p{Cc}\\p{Cs}]", ""); return cleaned.substring(0, cleaned.offsetByCodePoints(0, Math.min(maxCodePoints, cleaned.codePointCount(0, cleaned.length())))); }
    /**
     * Clamps remaining into 0..limit milliseconds and adds it to nanoTime, e.g. 200000 with limit
     * 90000 gives now plus 90 s, and a negative value gives now, which alive() already treats as
     * expired.
     */
    static long deadline(long remaining, long limit) { return System.nanoTime() + Math.max(0,Math.min(limit, remaining)) * 1_000_000L; }
    static boolean alive(long deadline) { return System.nanoTime() < deadline; }

    synchronized JsonObject batch() {
        // A retry inside the window gets the same batch_id and events, so nothing is duplicated,
        // and the deep copy keeps callers from mutating pending state.
        if (pendingBatch != null && alive(pendingUntil)) return pendingBatch.deepCopy();
        if (pendingBatch != null) {
            // The previous batch was not confirmed in time: drop its events
            // and acknowledge its counts before building a new batch.
            Set<String> ids = new HashSet<>();
            for (JsonElement element : pendingBatch.getAsJsonArray("events")) ids.add(element.getAsJsonObject().get("id").getAsString());
            events.removeIf(event -> ids.contains(event.get("id").getAsString()));
            flows.ackCounts(pendingBatch.getAsJsonArray("counts"));
        }
        pendingBatch = null;
        // Without diagnostics or a live lease, queued events are discarded rather than sent.
        if (!diagnostics || !alive(diagnosticsUntil)) events.clear();
        // Events stay in the deque after being copied into the batch and leave only on
        // confirmation or expiry, so a lost response does not lose them.
        JsonObject result = new JsonObject(); result.addProperty("batch_id", UUID.randomUUID().toString()); JsonArray array = new JsonArray(); events.forEach(array::add); result.add("events", array); result.add("counts", flows.counts()); pendingBatch = result; pendingUntil = deadline(90_000, 90_000); return result.deepCopy();
    }
    /**
     * Commits the pending batch only when the submitted batch, the returned
     * result and the pending batch all carry the same batch id.
     */
    synchronized void accepted(JsonObject submitted, JsonObject result, Consumer<JsonObject> fulfill) {
        // A stale or mismatched confirmation is ignored, leaving the pending batch to be served
        // again or to expire.
        if (pendingBatch == null || !submitted.get("batch_id").equals(result.get("batch_id")) || !submitted.get("batch_id").equals(pendingBatch.get("batch_id"))) return;
        pendingBatch = null;
        // Removes only the events that were submitted, so events recorded after batch() wait for
        // the next batch.
        Set<String> ids = new HashSet<>(); for (JsonElement element : submitted.getAsJsonArray("events")) ids.add(element.getAsJsonObject().get("id").getAsString()); events.removeIf(event -> ids.contains(event.get("id").getAsString()));
        // With diagnostics on, a lease of 60000 ms is clamped to 45 s; with it off the deadline is
        // now, so recording stops at once.
        diagnosticsUntil = deadline(diagnostics ? result.get("diagnostics_lease_ms").getAsLong() : 0, 45_000);
        flows.accepted(submitted.getAsJsonArray("counts"), result.getAsJsonArray("flows"));
        // Each job reports through fulfill later, possibly from a scheduler thread.
        for (JsonElement element : result.getAsJsonArray("jobs")) inspect(element.getAsJsonObject(), fulfill);
    }
    private synchronized void event(Player player, String stage, String result) {
        if (!diagnostics || !alive(diagnosticsUntil)) return;
        // The random id lets accepted() and batch expiry remove exactly the events that were sent.
        JsonObject value = new JsonObject(); value.addProperty("id", UUID.randomUUID().toString()); value.addProperty("player", player.getName()); value.addProperty("stage", stage); value.addProperty("result", result); if (events.size() >= 50) events.removeFirst(); events.add(value);
    }
    /**
     * MONITOR priority observes the login result after the other listeners have run.
     */
    @EventHandler(priority=EventPriority.MONITOR) public void login(PlayerLoginEvent event) { event(event.getPlayer(), "login", event.getResult() == PlayerLoginEvent.Result.ALLOWED ? "allowed" : event.getResult().name()); }
    @EventHandler(priority=EventPriority.MONITOR) public void join(PlayerJoinEvent event) { event(event.getPlayer(), "joined", "joined"); flows.fire(event.getPlayer(), "join"); }
    @EventHandler(priority=EventPriority.MONITOR) public void quit(PlayerQuitEvent event) { event(event.getPlayer(), "quit", "quit"); flows.forget(event.getPlayer().getUniqueId()); }
    /**
     * Fires the respawn flow one tick later on the player's scheduler, after the respawn event has
     * completed.
     */
    @EventHandler(priority=EventPriority.MONITOR) public void respawn(PlayerRespawnEvent event) { event.getPlayer().getScheduler().execute(plugin, () -> flows.fire(event.getPlayer(), "respawn"), null, 1); }
    @EventHandler(priority=EventPriority.MONITOR) public void world(PlayerChangedWorldEvent event) { flows.fire(event.getPlayer(), "world_entry"); }
    /**
     * Only moves that change block coordinates reach flows.region, so turning the head or moving
     * within a block does not, and cancelled moves are skipped.
     */
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public void move(PlayerMoveEvent event) { if (event.getTo() != null && (event.getFrom().getBlockX() != event.getTo().getBlockX() || event.getFrom().getBlockY() != event.getTo().getBlockY() || event.getFrom().getBlockZ() != event.getTo().getBlockZ())) flows.region(event.getPlayer(), event.getTo()); }

    /**
     * Results go out at most once through the delivered flag, and finish copies base (id and
     * player) and adds a status.
     */
    private void inspect(JsonObject job, Consumer<JsonObject> fulfill) {
        JsonObject base = new JsonObject(); AtomicBoolean delivered = new AtomicBoolean();
        Consumer<String> finish = status -> { JsonObject copy = base.deepCopy(); copy.addProperty("status", status); if (delivered.compareAndSet(false,true)) fulfill.accept(copy); };
        try {
            // UUID.fromString throws on a malformed id, and the catch below reports nothing
            // because base has no id yet, while a bad player name also returns silently. The
            // deadline is capped at 30 s.
            String id = job.get("id").getAsString(), player = job.get("player").getAsString(), kind = job.get("kind").getAsString(); UUID.fromString(id); if (!name(player)) return; base.addProperty("id", id); base.addProperty("player", player); long deadline = deadline(job.get("remaining_ms").getAsLong(), 30_000);
            if (!Set.of("inventory","ender_chest","probe").contains(kind)) { finish.accept("unsupported"); return; }
            // Probes need diagnostics and the other kinds need inspection.
            if ((kind.equals("probe") && !diagnostics) || (!kind.equals("probe") && !inspection)) { finish.accept("disabled"); return; }
            String probePermission = job.has("permission") && !job.get("permission").isJsonNull() ? job.get("permission").getAsString() : null;
            // A permission is allowed only on a probe and must be 1 to 128 characters from the
            // pattern.
            if (probePermission != null && (!kind.equals("probe") || !probePermission.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))) { finish.accept("error"); return; }
            // The name lookup runs on the global region scheduler, and the player's state is then
            // read on that player's own scheduler.
            Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
                if (!alive(deadline)) { finish.accept("expired"); return; }
                Player target = Bukkit.getPlayerExact(player); if (target == null) { finish.accept("offline"); return; }
                // A retired player triggers the offline callback, and a false return from execute
                // reports offline too; the delivered flag stops a second report.
                if (!target.getScheduler().execute(plugin, () -> { if (!alive(deadline)) { finish.accept("expired"); return; } if (!target.isOnline()) { finish.accept("offline"); return; }
                    try { JsonObject result = base.deepCopy(); result.addProperty("status","complete"); result.addProperty("player_id", target.getUniqueId().toString());
                        // Health is capped at 2048 and level at 1,000,000.
                        if (kind.equals("probe")) { JsonObject probe = new JsonObject(); probe.addProperty("health", Math.min(2048, target.getHealth())); probe.addProperty("food", target.getFoodLevel()); probe.addProperty("level", Math.min(1_000_000, target.getLevel())); probe.addProperty("gamemode", target.getGameMode().name()); if (probePermission != null) { probe.addProperty("permission", probePermission); probe.addProperty("permitted", target.hasPermission(probePermission)); } result.add("probe", probe); }
                        else {
                            // Inventory reports up to 41 slots and the ender chest 27, further
                            // limited by the array length.
                            ItemStack[] stacks = kind.equals("inventory") ? target.getInventory().getContents() : target.getEnderChest().getContents(); int size = kind.equals("inventory") ? 41 : 27; JsonArray items = new JsonArray();
                            // Skips empty or air slots, caps amount at 127, cleans the plain-text
                            // display name to 80 code points and clamps damage to 0..10,000,000.
                            for (int i=0;i<Math.min(size,stacks.length);i++) { ItemStack item = stacks[i]; if (item == null || item.getType().isAir() || item.getAmount() < 1) continue; JsonObject out = new JsonObject(); out.addProperty("slot", i); out.addProperty("material", item.getType().name()); out.addProperty("amount", Math.min(127,item.getAmount())); ItemMeta meta = item.getItemMeta(); if (meta != null) { if (meta.hasDisplayName()) out.addProperty("name", clean(PlainTextComponentSerializer.plainText().serialize(meta.displayName()),80)); if (meta instanceof Damageable damaged) out.addProperty("damage", Math.max(0,Math.min(10_000_000,damaged.getDamage()))); }
                                // Enchantments are sorted by key text for stable output, limited
                                // to 10 and written as key=level with level clamped to 0..99999.
                                JsonArray enchantments = new JsonArray(); item.getEnchantments().entrySet().stream().sorted(Comparator.comparing(entry -> entry.getKey().getKey().toString())).limit(10).forEach(entry -> enchantments.add(entry.getKey().getKey() + "=" + Math.max(0,Math.min(99999,entry.getValue())))); out.add("enchantments", enchantments); items.add(out); }
                            result.addProperty("size", size); result.add("items", items); }
                        // Checks the deadline again after collecting, and delivers the full result
                        // directly instead of through finish, which would send only base.
                        if (!alive(deadline)) finish.accept("expired"); else if (delivered.compareAndSet(false,true)) fulfill.accept(result);
                    } catch (RuntimeException ignored) { finish.accept("error"); } }, () -> finish.accept("offline"), 1)) finish.accept("offline");
            });
        } catch (RuntimeException ignored) { if (base.has("id")) finish.accept("error"); }
    }
    /**
     * Lists the four control types that control() carries out.
     */
    static boolean handles(String type) { return Set.of("personal_time","personal_weather","compass_spawn","environment_rescue").contains(type); }
    void control(String type, JsonObject payload, BiConsumer<Boolean,String> complete) {
        try {
            boolean value = type.equals("personal_time") || type.equals("personal_weather");
            // Time and weather need exactly player, value and expires, and the other types exactly
            // player and expires, so any extra or missing key is rejected.
            if (!payload.keySet().equals(value ? Set.of("player","value","expires") : Set.of("player","expires"))) throw new IllegalArgumentException();
            // expires is in epoch seconds and must be after now and at most 121 s ahead, e.g. with
            // now 1000 it must lie in 1001..1121.
            long expires = payload.get("expires").getAsLong(), now = System.currentTimeMillis()/1000; if (expires <= now || expires > now + 121) throw new IllegalArgumentException();
            String playerName = payload.get("player").getAsString(), setting = value ? payload.get("value").getAsString() : "";
            if (!name(playerName)) throw new IllegalArgumentException();
            if (type.equals("personal_time") && !Set.of("day","sunset","night","reset").contains(setting) || type.equals("personal_weather") && !Set.of("clear","rain","reset").contains(setting)) throw new IllegalArgumentException();
            // Converts the remaining seconds into a nanoTime deadline capped at 120 s.
            long deadline = deadline((expires-now)*1000,120_000); Player player = Bukkit.getPlayerExact(playerName); if (player == null) { complete.accept(false,"Player is not online."); return; }
            // Ensures a single callback across the execute result, the retired callback and the
            // task itself.
            AtomicBoolean delivered = new AtomicBoolean(); BiConsumer<Boolean,String> safeComplete = (ok,message) -> { if (delivered.compareAndSet(false,true)) complete.accept(ok,message); };
            if (!player.getScheduler().execute(plugin, () -> { if (!alive(deadline) || !player.isOnline()) { safeComplete.accept(false,"Player left or review expired."); return; }
                // Fixed, non-relative player time: day 1000, sunset 12000, night 18000 ticks.
                try { switch (type) { case "personal_time" -> { if (setting.equals("reset")) player.resetPlayerTime(); else player.setPlayerTime(setting.equals("day") ? 1000 : setting.equals("sunset") ? 12000 : 18000, false); } case "personal_weather" -> {
                    if (setting.equals("reset")) player.resetPlayerWeather();
                    else player.setPlayerWeather(setting.equals("clear") ? WeatherType.CLEAR : WeatherType.DOWNFALL);
                } case "compass_spawn" -> player.setCompassTarget(player.getWorld().getSpawnLocation()); case "environment_rescue" -> { player.setFireTicks(0); player.setFreezeTicks(0); player.setFallDistance(0); player.setRemainingAir(player.getMaximumAir()); }
                    default -> throw new IllegalArgumentException(); }
                // Rescue clears fire, freezing and fall distance and refills air, and any runtime
                // failure reports a non-retry message.
                safeComplete.accept(true,"Applied to the selected online player. Plugins may override it. Rescue does not teleport or prevent future damage; compass behaviour depends on the dimension."); } catch (RuntimeException ignored) { safeComplete.accept(false,"Player control could not be completed. Inspect before retrying."); } }, () -> safeComplete.accept(false,"Player left before execution."), 1)) safeComplete.accept(false,"Player is no longer available.");
        } catch (RuntimeException ignored) { complete.accept(false,"Invalid or expired player control."); }
    }
}
