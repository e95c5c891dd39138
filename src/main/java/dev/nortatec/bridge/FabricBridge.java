/*
 * Connects a Fabric dedicated server to a remote dashboard and installs mods the dashboard sends.
 * At startup it reads or creates a properties file, checks the panel URL, records every loaded
 * mod's version, and schedules `tick` on a single daemon thread. Each tick pairs once with a
 * one-time code if no credentials are stored, then posts a heartbeat and, when mod installation is
 * enabled, polls for one install job. Jobs run on a separate single-thread installer, and the
 * `busy` flag keeps at most one job in flight between polling and the completion report.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;

public final class FabricBridge implements DedicatedServerModInitializer {
    /**
     * Fields set in `onInitializeServer` are written before the worker is scheduled, so the worker
     * and installer threads only read them afterwards; `sid` and `key` are reassigned only on the
     * worker thread, during pairing.
     */
    private static final Logger LOG = Logger.getLogger("VoxelBridge-Fabric");
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(7)).build();
    private final Properties config = new Properties();
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean running = true;
    private String endpoint, sid, key, minecraft;
    private boolean allowMods;
    private Path configPath, mods;
    private JsonArray inventory;
    private Map<String, Version> loaded;
    private ScheduledExecutorService worker;
    private ExecutorService installer;
    private long lastError;

    @Override
    public void onInitializeServer() {
        try {
            var fabric = FabricLoader.getInstance();
            configPath = fabric.getConfigDir().resolve("nortatec.properties");
            mods = fabric.getGameDir().resolve("mods");
            Files.createDirectories(configPath.getParent());
            // On first run a template with empty values is written and the method returns without
            // scheduling any worker, so nothing contacts the panel until the file is filled in and
            // the server restarts.
            if (Files.exists(configPath)) {
                try (var reader = Files.newBufferedReader(configPath)) { config.load(reader); }
            } else {
                config.setProperty("panel-url", "");
                config.setProperty("pairing-code", "");
                config.setProperty("server-id", "");
                config.setProperty("api-key", "");
                config.setProperty("allow-mod-installation", "false");
                save();
                LOG.warning("Open NortaTec setup and save its Fabric configuration as config/nortatec.properties, then restart Minecraft.");
                return;
            }
            // Trailing slashes are stripped so that `endpoint + path` in `send` never produces a
            // double slash; a value ending in "//" loses both slashes.
            endpoint = config.getProperty("panel-url", "").replaceAll("/+$", "");
            var panelUrl = URI.create(endpoint);
            // Plain HTTP is only accepted for a loopback dashboard with an explicit port
            var allowedTestDashboard = "http".equals(panelUrl.getScheme()) && Set.of("127.0.0.1", "localhost").contains(panelUrl.getHost()) && panelUrl.getPort() > 0;
            // Besides the scheme rule, the URL must have a host and no user info, query or
            // fragment, and its path must be empty or "/". An empty `panel-url` has no scheme and
            // fails here, which disables the connector through the catch below.
            if ((!"https".equals(panelUrl.getScheme()) && !allowedTestDashboard) || panelUrl.getHost() == null || panelUrl.getUserInfo() != null || panelUrl.getQuery() != null || panelUrl.getFragment() != null || !Set.of("", "/").contains(panelUrl.getPath())) throw new IOException("Use the HTTPS dashboard origin, or loopback HTTP for same-PC testing");
            sid = config.getProperty("server-id", "");
            key = config.getProperty("api-key", "");
            allowMods = Boolean.parseBoolean(config.getProperty("allow-mod-installation", "false"));
            loaded = new HashMap<>();
            inventory = new JsonArray();
            for (ModContainer mod : fabric.getAllMods()) {
                String id = mod.getMetadata().getId();
                Version version = mod.getMetadata().getVersion();
                loaded.put(id, version);
                // The inventory sent in heartbeats is capped at 400 entries, but `loaded` keeps
                // every mod for dependency checks.
                if (inventory.size() < 400) { JsonObject item = new JsonObject(); item.addProperty("name", id); item.addProperty("version", version.getFriendlyString()); inventory.add(item); }
            }
            // The Java feature version (for example 21) is registered under the ID "java" so mod
            // `depends` entries on Java can be checked like any other mod.
            loaded.put("java", Version.parse(Integer.toString(Runtime.version().feature())));
            minecraft = fabric.getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString();
            // Both threads are daemons so they do not keep the JVM alive. The shutdown hook clears
            // `running` so a pending tick returns early, and it interrupts running work.
            worker = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "VoxelBridge-Fabric-HTTP"); t.setDaemon(true); return t; });
            installer = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "VoxelBridge-Fabric-Install"); t.setDaemon(true); return t; });
            Runtime.getRuntime().addShutdownHook(new Thread(() -> { running = false; worker.shutdownNow(); installer.shutdownNow(); }, "VoxelBridge-Fabric-stop"));
            // The first tick runs immediately; with a fixed delay the next one starts 6 seconds
            // after the previous one finishes, so a slow request delays polling instead of
            // stacking ticks.
            worker.scheduleWithFixedDelay(this::tick, 0, 6, TimeUnit.SECONDS);
            LOG.info("NortaTec Fabric connector started. Inventory and reviewed mod installation are available; player actions/TPS are not provided by this connector.");
        } catch (Exception error) { LOG.warning("NortaTec connector is disabled: " + error.getMessage()); }
    }

    /**
     * Writes to a temporary file in the same directory, restricts it to the owner where POSIX
     * permissions are supported, then moves it over the config. The `finally` removes the
     * temporary file only if the move did not happen. It is synchronized so two saves cannot
     * interleave.
     */
    private synchronized void save() throws Exception {
        Path temporary = Files.createTempFile(configPath.getParent(), ".nortatec-config-", ".tmp");
        try {
            try (var writer = Files.newBufferedWriter(temporary)) { config.store(writer, "Private NortaTec Fabric connection. Do not share credentials."); }
            try { Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------")); } catch (UnsupportedOperationException ignored) {}
            Files.move(temporary, configPath, StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(temporary); }
    }

    /**
     * Every call is a JSON POST; any status outside 200–299 becomes an `IOException` naming the
     * path, and a reply that is not a JSON object also throws. Pairing passes `auth=false` because
     * no credentials exist yet.
     */
    private JsonObject send(String path, JsonObject body, boolean auth) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(endpoint + path)).timeout(Duration.ofSeconds(9)).header("Content-Type", "application/json").header("User-Agent", "VoxelBridge-Fabric/0.3.5").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (auth) request.header("Authorization", "Bearer " + key).header("X-Server-ID", sid);
        var response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) throw new IOException("HTTP " + response.statusCode() + " on " + path);
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Any exception from a step skips the remaining steps for this tick, and the next scheduled
     * tick retries from the start.
     */
    private void tick() {
        if (!running) return;
        try {
            // With no stored credentials and a blank pairing code, the tick returns silently and
            // sends no heartbeat. After a successful pair, the credentials are saved and the code
            // is cleared, so the code is not sent again.
            if (sid.isEmpty() || key.isEmpty()) {
                var code = config.getProperty("pairing-code", "");
                if (code.isBlank()) return;
                var pair = new JsonObject(); pair.addProperty("pairing_code", code);
                var response = send("/agent/pair", pair, false); sid = response.get("server_id").getAsString(); key = response.get("api_key").getAsString();
                config.setProperty("server-id", sid); config.setProperty("api-key", key); config.setProperty("pairing-code", ""); save();
                LOG.info("Paired to NortaTec successfully.");
            }
            // Player list, TPS and commands are reported as unavailable, and `max_players` is
            // always 20 because this connector reads none of them from the server.
            var heartbeat = new JsonObject(); heartbeat.addProperty("version", minecraft); heartbeat.addProperty("software", "Fabric"); heartbeat.add("players", new JsonArray()); heartbeat.addProperty("max_players", 20); heartbeat.add("tps", JsonNull.INSTANCE); heartbeat.add("plugins", inventory); heartbeat.addProperty("players_available", false); heartbeat.addProperty("commands_enabled", false);
            var runtime = Runtime.getRuntime(); heartbeat.addProperty("heap_used_bytes", runtime.totalMemory() - runtime.freeMemory()); heartbeat.addProperty("heap_max_bytes", runtime.maxMemory());
            heartbeat.addProperty("bridge_version", "0.3.5"); heartbeat.addProperty("plugin_install_enabled", allowMods); var features = new JsonArray(); features.add("fabric-mod-install-v1"); features.add("performance-heap-v1"); heartbeat.add("capabilities", features);
            send("/agent/heartbeat", heartbeat, true);
            // `compareAndSet` lets only one job be claimed at a time. `busy` is released here when
            // no job is returned or the poll fails; otherwise `install` releases it when it
            // finishes.
            if (allowMods && busy.compareAndSet(false, true)) {
                try {
                    var polled = send("/agent/plugin-jobs/poll", new JsonObject(), true);
                    if (polled.has("job") && !polled.get("job").isJsonNull()) installer.execute(() -> install(polled.getAsJsonObject("job")));
                    else busy.set(false);
                } catch (Exception error) { busy.set(false); throw error; }
            }
        } catch (Exception error) {
            // Errors are logged at most once per 60 seconds; because `lastError` starts at 0, the
            // first error always logs.
            if (System.currentTimeMillis() - lastError > 60_000) { LOG.warning("NortaTec connection: " + error.getMessage()); lastError = System.currentTimeMillis(); }
        }
    }

    /**
     * Runs on the installer thread and always reports back under the job's own `id`. The supplier
     * passed to the download reads `running && allowMods` each time it is called.
     */
    private void install(JsonObject job) {
        var result = new JsonObject(); result.addProperty("id", job.get("id").getAsString());
        // Reported versions are cut to 80 characters; a 100-character version sends its first 80.
        try { var mod = FabricInstaller.download(http, job, endpoint, sid, key, mods, loaded, minecraft, () -> running && allowMods); result.addProperty("ok", true); result.addProperty("message", "Verified mod added. Restart Minecraft through your host."); result.addProperty("plugin_name", mod.name()); result.addProperty("plugin_version", mod.version().substring(0, Math.min(80, mod.version().length()))); }
        catch (Exception error) { result.addProperty("ok", false); var message = error.getMessage() == null ? "Mod installation failed" : error.getMessage(); result.addProperty("message", message.substring(0, Math.min(200, message.length()))); }
        // A failed acknowledgement is only logged, and `busy` is still cleared so the next tick
        // can poll again.
        try { send("/agent/plugin-jobs/complete", result, true); }
        catch (Exception error) { LOG.warning("Could not acknowledge mod installation; a repeated request remains idempotent."); }
        finally { busy.set(false); }
    }
}
