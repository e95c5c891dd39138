/*
 * Collects server health for reporting: capture builds a snapshot of per-world counts and average
 * tick time and publishes it through volatile fields, and payload deep-copies the latest snapshot
 * and adds its age, a per-load instance id, JVM uptime and summed garbage collection figures.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;

final class HealthReadings {
    /**
     * INSTANCE is random and fixed for as long as this class stays loaded.
     */
    private static final String INSTANCE = UUID.randomUUID().toString(); private static volatile JsonObject snapshot = new JsonObject(); private static volatile long snapshotAt = 0;
    static void capture(boolean folia, String minecraftVersion) {
        // Per-world counts are gathered only off Folia and when the Minecraft version matches
        // exactly. Otherwise the scope is "unsupported" and the world list is empty.
        JsonObject data = new JsonObject(); JsonArray worlds = new JsonArray(); boolean exact = !folia && "1.21.11".equals(minecraftVersion);
        boolean limited = false; data.addProperty("world_scope", exact ? "paper-counts" : "unsupported");
        // The loop stops after 30 worlds or 8 ms and sets limited; a world that throws is skipped
        // and also sets limited, names are cut to 100 chars, and tick time is added only when it
        // is finite and within 0 to 1,000,000.
        if (exact) { long started = System.nanoTime(); int count = 0; for (World world : Bukkit.getWorlds()) { if (count >= 30 || System.nanoTime() - started > 8_000_000L) { limited = true; break; } try { JsonObject entry = new JsonObject(); entry.addProperty("id", world.getUID().toString()); var name = world.getName(); entry.addProperty("name", name.substring(0, Math.min(100, name.length()))); entry.addProperty("chunks", world.getChunkCount()); entry.addProperty("entities", world.getEntityCount()); entry.addProperty("ticking_block_entities", world.getTickableTileEntityCount()); entry.addProperty("players", world.getPlayerCount()); worlds.add(entry); count++; } catch (RuntimeException invalid) { limited = true; } } try { double tick = Bukkit.getAverageTickTime(); if (Double.isFinite(tick) && tick >= 0 && tick <= 1_000_000) data.addProperty("tick_ms", tick); } catch (RuntimeException ignored) {} }
        // The snapshot is swapped as a whole object and payload copies it before adding fields.
        data.add("worlds", worlds); data.addProperty("limited", limited); snapshot = data; snapshotAt = System.currentTimeMillis();
    }

    static JsonObject payload() {
        // Before the first capture the snapshot is empty, so defaults are filled in with limited
        // set to true.
        JsonObject data = snapshot.deepCopy(); if (!data.has("world_scope")) { data.addProperty("world_scope", "unsupported"); data.add("worlds", new JsonArray()); data.addProperty("limited", true); }
        // The age is clamped to 0 to 86,400,000 ms, one day, and the maximum is reported when
        // nothing has been captured yet.
        data.addProperty("snapshot_age_ms", snapshotAt > 0 ? Math.min(86_400_000L, Math.max(0L, System.currentTimeMillis() - snapshotAt)) : 86_400_000L);
        data.addProperty("instance_id", INSTANCE); data.addProperty("uptime_ms", ManagementFactory.getRuntimeMXBean().getUptime());
        long collections = 0; long gcTime = 0; boolean countKnown = true; boolean timeKnown = true;
        for (var collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = collector.getCollectionCount(); long time = collector.getCollectionTime();
            // A negative value means the collector does not report it, so the whole total is
            // omitted rather than reported partially.
            if (count < 0) countKnown = false; else collections += count;
            if (time < 0) timeKnown = false; else gcTime += time;
        }
        if (countKnown) data.addProperty("gc_count", collections);
        if (timeKnown) data.addProperty("gc_time_ms", gcTime);
        return data;
    }
}
