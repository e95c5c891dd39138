/*
 * Reads connections.yml from the plugin data folder, checks every entry, and for each enabled
 * entry starts a PanelSession that its own daemon thread ticks every six seconds. When a session
 * pairs, it calls save, which rewrites that entry's server id and key on the global region
 * scheduler while the session's thread waits up to five seconds. Any failure during startup closes
 * whatever was already started and logs a single warning, and the primary connection is left
 * alone. close sets the closed flag so that later saves refuse, then closes the sessions and stops
 * their workers.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

final class AdditionalPanels implements AutoCloseable {
    private final JavaPlugin plugin;
    private final File file;
    /**
     * Sessions and workers are added in the same order, one worker per session, and only by the
     * constructor.
     */
    private final List<PanelSession> sessions = new ArrayList<>();
    private final List<ScheduledExecutorService> workers = new ArrayList<>();
    /**
     * Read by save tasks on the scheduler thread, so it is volatile. Once set it is never cleared.
     */
    private volatile boolean closed;

    AdditionalPanels(JavaPlugin plugin, String primaryUrl, Supplier<JsonObject> snapshot,
                     PanelSession.Dispatcher dispatcher) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "connections.yml");
        try {
            // A missing file is created with an empty panels list, and no additional session
            // starts on this run.
            if (!file.exists()) {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.set("panels", List.of());
                yaml.save(file);
                return;
            }
            List<Map<?, ?>> raw = read().getMapList("panels");
            // The limit counts every entry, disabled ones too, so four entries with one disabled
            // still fail.
            if (raw.size() > 3) throw new IllegalArgumentException();
            Set<String> ids = new HashSet<>();
            Set<String> origins = new HashSet<>();
            try {
                // The primary origin is seeded here so that no additional panel can share it. If
                // the primary URL has no valid origin, nothing is seeded.
                origins.add(PanelPermissions.origin(primaryUrl));
            } catch (IllegalArgumentException ignored) {
            }
            List<Map<String, String>> valid = new ArrayList<>();
            for (Map<?, ?> map : raw) {
                // Only unknown keys are rejected at this point. Missing keys of enabled entries
                // fail the String check below, because the lookup gives null.
                Set<String> keys = Set.of("id", "label", "enabled", "panel-url", "access",
                        "pairing-code", "server-id", "api-key");
                if (!keys.containsAll(map.keySet())) {
                    throw new IllegalArgumentException();
                }
                if (!(map.get("enabled") instanceof Boolean enabled)) {
                    throw new IllegalArgumentException();
                }
                // A disabled entry is skipped after the key check alone, so its other values are
                // never validated.
                if (!enabled) continue;
                Map<String, String> connection = new HashMap<>();
                for (String key : List.of("id", "label", "panel-url", "access",
                        "pairing-code", "server-id", "api-key")) {
                    Object value = map.get(key);
                    if (!(value instanceof String text)) {
                        throw new IllegalArgumentException();
                    }
                    connection.put(key, text);
                }
                // The id must be 1 to 40 characters and unique among enabled entries. The label
                // must not be blank, must be at most 64 code points, and must hold no control
                // character below 32 and no 127.
                if (!connection.get("id").matches("[A-Za-z0-9_-]{1,40}")
                        || !ids.add(connection.get("id"))
                        || connection.get("label").isBlank()
                        || connection.get("label").codePointCount(
                        0, connection.get("label").length()) > 64
                        || connection.get("label").chars().anyMatch(
                        character -> character < 32 || character == 127)) {
                    throw new IllegalArgumentException();
                }
                // The URL is stored as its normalized origin, and save later compares against it
                // in that form.
                connection.put("panel-url", PanelPermissions.origin(connection.get("panel-url")));
                if (!origins.add(connection.get("panel-url"))) {
                    throw new IllegalArgumentException();
                }
                // The returned value is discarded. Any exception thrown here aborts startup
                // through the outer catch.
                PanelPermissions.actions(connection.get("access"));
                // An entry is either already paired (server id and key, no code) or waiting to pair (code only).
                boolean paired = !connection.get("server-id").isEmpty()
                        && !connection.get("api-key").isEmpty();
                if (paired) {
                    if (!connection.get("server-id").matches("[A-Za-z0-9_-]{10,80}")
                            || !connection.get("api-key").matches("[A-Za-z0-9_-]{43}")
                            || !connection.get("pairing-code").isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                } else if (!connection.get("server-id").isEmpty()
                        || !connection.get("api-key").isEmpty()
                        || !connection.get("pairing-code").matches("[A-Za-z0-9_-]{12,60}")) {
                    throw new IllegalArgumentException();
                }
                valid.add(connection);
            }
            // Sessions are created only after every entry has passed, so one bad entry means no
            // additional session starts.
            for (Map<String, String> connection : valid) {
                // The save callback captures this validated map, with its normalized URL and its
                // original pairing code.
                PanelSession session = new PanelSession(connection.get("access"), connection.get("label"),
                        connection.get("pairing-code"), connection.get("server-id"),
                        connection.get("api-key"), new PanelTransport(connection.get("panel-url")),
                        (serverId, apiKey) -> save(connection, serverId, apiKey),
                        snapshot, dispatcher, problem -> plugin.getLogger().warning(
                        "Additional dashboard " + connection.get("label") + ": " + problem));
                sessions.add(session);
                // Daemon threads named after the entry id do not keep the JVM alive on shutdown.
                ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable,
                            "VoxelBridge-Additional-" + connection.get("id"));
                    thread.setDaemon(true);
                    return thread;
                });
                workers.add(worker);
                // The first tick runs after 1 second, and each later tick runs 6 seconds after the
                // previous one ends.
                worker.scheduleWithFixedDelay(session::tick, 1, 6, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // This stops any session already built if a later PanelSession or PanelTransport
            // constructor throws.
            close();
            plugin.getLogger().warning("Additional dashboards were not started. Check connections.yml: "
                    + "max 3 enabled entries, unique dashboard origins/IDs, valid access "
                    + "and complete pairing fields. The primary connection continues.");
        }
    }

    /**
     * The file is refused if it is a symbolic link or larger than 65536 bytes, or if its top level
     * holds anything besides a panels list.
     */
    private YamlConfiguration read() throws Exception {
        Path path = file.toPath();
        if (Files.isSymbolicLink(path) || Files.size(path) > 65536) {
            throw new IllegalArgumentException();
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        if (!yaml.getKeys(false).equals(Set.of("panels")) || !yaml.isList("panels")) {
            throw new IllegalArgumentException();
        }
        return yaml;
    }

    /**
     * The calling thread blocks for up to 5 seconds. get throws if the scheduler task has not
     * finished by then. The result is false when closed or when any check fails.
     */
    private boolean save(Map<String, String> connection, String serverId,
                         String apiKey) throws Exception {
        CompletableFuture<Boolean> saved = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            Path temporary = null;
            try {
                if (closed) {
                    saved.complete(false);
                    return;
                }
                YamlConfiguration yaml = read();
                List<Map<?, ?>> raw = yaml.getMapList("panels");
                List<Map<?, ?>> replacement = new ArrayList<>();
                boolean found = false;
                for (Map<?, ?> sourceMap : raw) {
                    // Each entry is copied into a mutable map that keeps its key order, so
                    // unchanged entries are written back as they were.
                    Map<Object, Object> item = new LinkedHashMap<>(sourceMap);
                    // Only the enabled entry with this id is updated; a disabled twin is left as it is.
                    if (Boolean.TRUE.equals(item.get("enabled")) && connection.get("id").equals(item.get("id"))) {
                        // If its origin or access changed, the write is refused.
                        if (!connection.get("panel-url").equals(PanelPermissions.origin(
                                String.valueOf(item.get("panel-url"))))
                                || !connection.get("access").equals(item.get("access"))) {
                            throw new IllegalArgumentException();
                        }
                        // If the same credentials are already stored, the call counts as success
                        // without changing anything, so a repeated save succeeds.
                        if (serverId.equals(item.get("server-id"))
                                && apiKey.equals(item.get("api-key"))
                                && "".equals(item.get("pairing-code"))) {
                            found = true;
                            replacement.add(item);
                            continue;
                        }
                        // Otherwise the entry must still hold the pairing code seen at startup and
                        // empty credentials. A changed code makes the write fail.
                        if (connection.get("pairing-code").equals(item.get("pairing-code"))
                                && "".equals(item.get("server-id"))
                                && "".equals(item.get("api-key"))) {
                            item.put("server-id", serverId);
                            item.put("api-key", apiKey);
                            item.put("pairing-code", "");
                            found = true;
                        } else {
                            throw new IllegalArgumentException();
                        }
                    }
                    replacement.add(item);
                }
                // An id removed from the file, or disabled, since start makes the write fail.
                if (!found) {
                    throw new IllegalArgumentException();
                }
                yaml.set("panels", replacement);
                // The temporary file is made in the same directory so that ATOMIC_MOVE stays
                // within one file store.
                temporary = Files.createTempFile(file.getParentFile().toPath(),
                        ".connections-", ".tmp");
                Files.writeString(temporary, yaml.saveToString(), StandardCharsets.UTF_8);
                Files.move(temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                saved.complete(true);
            } catch (Exception e) {
                saved.complete(false);
            } finally {
                // After a successful move the temporary path is gone, so this delete only removes
                // what a failed write left behind.
                if (temporary != null) {
                    try {
                        Files.deleteIfExists(temporary);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        return saved.get(5, TimeUnit.SECONDS);
    }

    /**
     * One status object per session, in the order the sessions were started.
     */
    JsonArray reports() {
        JsonArray array = new JsonArray();
        for (PanelSession session : sessions) {
            array.add(session.status());
        }
        return array;
    }

    int count() {
        return sessions.size();
    }

    @Override
    public void close() {
        // closed is set first so that save tasks running after this point complete with false
        // instead of writing.
        closed = true;
        for (PanelSession session : sessions) {
            session.close();
        }
        for (ScheduledExecutorService worker : workers) {
            worker.shutdownNow();
        }
    }
}
