/*
 * Gathers diagnostics about one server thread. capture records the calling thread and can snapshot
 * the operator list. start then samples that thread's stack on a private daemon thread, counting
 * methods and the plugins whose packages appear in each sample. A finished run is published
 * through completed until accepted clears it by id, and the busy flag limits the object to one run
 * at a time. disk reports the size and free space of the working directory's file store.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

final class BridgeEvidence {
    /**
     * Random per object and included in every operator snapshot.
     */
    private final String instance = UUID.randomUUID().toString();
    /**
     * Stays at -1 until capture runs, and start refuses to sample while it is negative.
     */
    private volatile long threadId = -1;
    private volatile long opsAt;
    private volatile JsonObject operators;
    private volatile JsonObject completed;
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Maps a package name to a plugin name. An empty name means the package is shared and gives no
     * hint.
     */
    private final Map<String, String> namespaces = new LinkedHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VoxelPanel-StackSample");
        thread.setDaemon(true);
        return thread;
    });

    BridgeEvidence(Map<String, String> packages) {
        namespaces.putAll(packages);
    }

    BridgeEvidence() {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String packageName = plugin.getClass().getPackageName();
            // A package needs at least two dot-separated parts, and at most 250 packages are kept.
            if (packageName.split("\\.").length >= 2
                    && plugin.getName().matches("[A-Za-z0-9_. -]{1,90}")
                    && namespaces.size() < 250) {
                // When a second plugin has the same package, the name becomes "" for good.
                namespaces.merge(packageName, plugin.getName(), (left, right) -> "");
            }
        }
    }

    void capture(boolean enabled) {
        // The calling thread is recorded even when the operator snapshot is turned off.
        threadId = Thread.currentThread().threadId();
        if (!enabled) {
            operators = null;
            return;
        }
        JsonObject snapshot = new JsonObject();
        JsonArray names = new JsonArray();
        JsonArray ids = new JsonArray();
        boolean partial = false;
        long started = System.nanoTime();
        for (OfflinePlayer operator : Bukkit.getOperators()) {
            // The loop stops at 500 names or after 5 ms, and marks the result as limited.
            if (names.size() >= 500 || System.nanoTime() - started > 5_000_000L) {
                partial = true;
                break;
            }
            String name = operator.getName();
            // Names outside 3 to 16 word characters are left out, and the snapshot is still marked
            // limited.
            if (name == null || !name.matches("[A-Za-z0-9_]{3,16}")) {
                partial = true;
                continue;
            }
            names.add(name);
            ids.add(operator.getUniqueId().toString());
        }
        snapshot.addProperty("instance", instance);
        snapshot.add("names", names);
        snapshot.add("idents", ids);
        snapshot.addProperty("limited", partial);
        operators = snapshot;
        opsAt = System.nanoTime();
    }

    JsonObject operators() {
        JsonObject snapshot = operators;
        if (snapshot == null) return null;
        // The copy keeps age_ms off the shared snapshot. The age is clamped to the range 0 to
        // 86,400,000 ms, so a capture taken 1.5 s ago reports 1500.
        JsonObject fresh = snapshot.deepCopy();
        fresh.addProperty("age_ms", Math.min(86_400_000L,
                Math.max(0L, (System.nanoTime() - opsAt) / 1_000_000L)));
        return fresh;
    }

    static JsonObject disk() {
        try {
            FileStore store = Files.getFileStore(Path.of(".").toAbsolutePath());
            long total = store.getTotalSpace();
            long free = store.getUsableSpace();
            // null is returned for sizes that make no sense and for any exception. age_ms is 0
            // because the values are read at call time.
            if (total <= 0 || free < 0 || free > total) return null;
            JsonObject result = new JsonObject();
            result.addProperty("total", total);
            result.addProperty("free", free);
            result.addProperty("age_ms", 0);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    JsonObject completed() {
        return completed;
    }

    void accepted(JsonObject completion) {
        // The result is cleared only when the ids match, so accepting an older result does not
        // drop a newer one.
        if (completion != null && completed != null
                && completion.get("id").equals(completed.get("id"))) {
            completed = null;
        }
    }

    void start(JsonObject directive) {
        // The call is ignored while another run holds busy. Every path after this point must reset
        // busy.
        if (directive == null || directive.isJsonNull() || !busy.compareAndSet(false, true)) return;
        String id = directive.get("id").getAsString();
        // If the deadline has already passed or no thread has been captured, busy is released and
        // nothing is scheduled.
        if (CommandDesk.expired(CommandDesk.dispatchDeadline(directive.get("remaining_ms").getAsLong()))
                || threadId < 0) {
            busy.set(false);
            return;
        }
        long target = threadId;
        long began = System.nanoTime();
        // These one-element arrays are mutable holders for the lambda. Only the single worker
        // thread changes them.
        int[] samples = new int[1];
        int[] runnable = new int[1];
        int[] attempts = new int[1];
        long[] cost = new long[1];
        Map<String, Integer> methods = new HashMap<>();
        Map<String, Integer> owners = new HashMap<>();
        ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
        // Samples the captured thread's stack every 200 ms until 100 attempts or 25 seconds have passed.
        task[0] = worker.scheduleAtFixedRate(() -> {
            try {
                long measurement = System.nanoTime();
                // Each call reads at most 32 frames, and the time it takes is added to the
                // reported overhead.
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(target, 32);
                cost[0] += System.nanoTime() - measurement;
                attempts[0]++;
                if (info != null) {
                    samples[0]++;
                    if (info.getThreadState() == Thread.State.RUNNABLE) runnable[0]++;
                    Set<String> frames = new HashSet<>();
                    Set<String> hinted = new HashSet<>();
                    for (StackTraceElement frame : info.getStackTrace()) {
                        String method = frame.getClassName() + "#" + frame.getMethodName();
                        if (method.length() <= 200 && method.matches("[A-Za-z0-9_.$:#<>/\\-]+")
                                && frames.add(method) && (methods.containsKey(method) || methods.size() < 400)) {
                            methods.merge(method, 1, Integer::sum);
                        }
                        for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
                            if (!namespace.getValue().isEmpty()
                                    && frame.getClassName().startsWith(namespace.getKey() + ".")) {
                                hinted.add(namespace.getValue());
                            }
                        }
                    }
                    // Each plugin counts once per sample, however many of its frames appeared.
                    hinted.forEach(name -> owners.merge(name, 1, Integer::sum));
                }
            } catch (Exception ignored) {
                // A failed read still uses up an attempt, so the run cannot go on past 100 ticks.
                attempts[0]++;
            }
            // 100 attempts at 200 ms each take about 20 seconds, so the 25-second limit applies
            // only when ticks run late.
            if (attempts[0] >= 100 || System.nanoTime() - began >= 25_000_000_000L) {
                JsonObject evidence = new JsonObject();
                evidence.addProperty("id", id);
                evidence.addProperty("samples", samples[0]);
                evidence.addProperty("runnable", runnable[0]);
                evidence.addProperty("elapsed_ms", Math.min(60_000L,
                        (System.nanoTime() - began) / 1_000_000L));
                evidence.addProperty("read_overhead_ms", cost[0] / 1_000_000.0);
                evidence.add("frames", rank(methods, "frame"));
                evidence.add("hints", rank(owners, "name"));
                completed = evidence;
                busy.set(false);
                // task[0] is set after scheduling returns, and the null check covers a tick that
                // finishes before then.
                if (task[0] != null) task[0].cancel(false);
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    static JsonArray rank(Map<String, Integer> values, String key) {
        JsonArray result = new JsonArray();
        // Keeps the 30 entries with the most hits, highest first. The order among equal counts is
        // not fixed.
        values.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(30).forEach(entry -> {
                    JsonObject item = new JsonObject();
                    item.addProperty(key, entry.getKey());
                    item.addProperty("hits", entry.getValue());
                    result.add(item);
                });
        return result;
    }

    void close() {
        // A sampling run still in progress is stopped and never publishes its result.
        worker.shutdownNow();
        operators = null;
        completed = null;
    }
}
