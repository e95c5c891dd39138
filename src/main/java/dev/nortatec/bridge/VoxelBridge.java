/*
 * Connects a Paper or Folia server to a remote panel over HTTP. onEnable reads the config, rejects
 * unsafe panel URLs, and records the installed plugins once. It then starts two repeating jobs. A
 * global-region task every 100 ticks copies server state into volatile fields. A single HTTP
 * thread runs tick every 6 seconds, which pairs, sends a heartbeat, syncs the desks, uploads
 * config snapshots, polls for actions and picks up plugin install jobs. Actions and desk commands
 * go back to the global-region scheduler to run, results are posted through the HTTP thread, and
 * installs run on their own thread, one at a time.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Outbound bridge to the panel: all network work runs away from Minecraft's tick thread. */
public final class VoxelBridge extends JavaPlugin implements Listener {
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * Join and quit handlers write this set on server threads, while tick and statusSnapshot
     * iterate it on the HTTP thread, so it must be concurrent. It holds player names, not UUIDs.
     */
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    /**
     * Shared by send and PluginInstaller.download. Only the connect timeout is set here; send adds
     * a 9 second limit per request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(7)).build();
    private ScheduledExecutorService executor;
    private ExecutorService installer;
    /**
     * tick sets this before polling for a job. It is cleared when no job comes back, when the poll
     * fails, or in installPlugin's finally block, so at most one install is in flight.
     */
    private final AtomicBoolean installBusy = new AtomicBoolean();
    private boolean installAllowed;
    private CommandDesk commandDesk;
    private PlayerWorkspace playerWorkspace;
    private AdditionalPanels additionalPanels;
    private BridgeEvidence evidence;
    private boolean commandDeskAllowed;
    private String endpoint;
    /**
     * The credentials are volatile because pairing writes them on the HTTP thread. The installer
     * thread and the global-region config save read them.
     */
    private volatile String serverId;
    private volatile String apiKey;
    /**
     * Built once in onEnable and never rebuilt, so plugins added or removed at runtime show up
     * only after a restart.
     */
    private JsonArray plugins;
    private JsonArray descriptors;
    /**
     * The fields from here to folia are written by the 100-tick server task and by world_rules
     * actions. The HTTP thread reads them without locking, so each one is volatile.
     */
    private volatile JsonArray worldSnapshots = new JsonArray();
    private volatile long worldSnapshotAt;
    private volatile String minecraftVersion = "unknown";
    private volatile String software = "Paper";
    private volatile int maxPlayers = 20;
    private volatile Double tps = null;
    private volatile boolean folia;

    /**
     * The timestamps and config-sync state below are touched only on the HTTP thread, apart from
     * the initial values set in onEnable.
     */
    private long lastErrorLog;
    private long lastHealthSnapshot;
    private boolean configSyncAllowed;
    private String configSyncPolicy = "dashboard";
    private long lastConfigSync;
    /**
     * Maps plugin name to data folder, in the order getPlugins returned them;
     * ConfigSnapshots.collect uses it to find each plugin's config.
     */
    private final Map<String, Path> configFolders = new LinkedHashMap<>();

    @Override public void onEnable() {
        saveDefaultConfig();
        // Trailing slashes are stripped so that endpoint + "/agent/..." in send never produces a
        // double slash.
        endpoint = getConfig().getString("panel-url", "").replaceAll("/+$", "");
        // Only HTTPS passes, or plain HTTP to a loopback host with an explicit port. On failure
        // the plugin disables itself before any executor exists, which is why onDisable
        // null-checks everything.
        if (!endpoint.startsWith("https://") && !endpoint.startsWith("http://127.0.0.1:")
                && !endpoint.startsWith("http://localhost:")) {
            getLogger().severe("Use HTTPS for the panel URL. HTTP is allowed only for local development.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        serverId = getConfig().getString("server-id", "");
        apiKey = getConfig().getString("api-key", "");
        // Folia is detected by a substring of the server name; this flag later blocks TPS reads,
        // the command desk and the expanded controls.
        folia = Bukkit.getName().toLowerCase().contains("folia");
        installAllowed = getConfig().getBoolean("allow-plugin-installation", false);
        // Passing whether the key exists lets ConfigSyncPolicy tell an absent key from an explicit
        // false. The first allowed value uses a null panel request; tick recomputes it after each
        // heartbeat.
        configSyncPolicy = ConfigSyncPolicy.mode(
                getConfig().contains("allow-config-sync"),
                getConfig().getBoolean("allow-config-sync", false));
        configSyncAllowed = ConfigSyncPolicy.allowed(configSyncPolicy, null);
        // A dedicated daemon thread, so a slow download never delays the heartbeat loop and never
        // keeps the JVM alive.
        installer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "VoxelBridge-Install"); thread.setDaemon(true); return thread;
        });
        Bukkit.getPluginManager().registerEvents(this, this);

        // Decided once at enable: the desk needs the config flag, non-Folia Paper and exactly
        // 1.21.11. tick() rechecks the live version each time.
        commandDeskAllowed = getConfig().getBoolean("allow-command-desk", true) && !folia
                && "Paper".equals(Bukkit.getName()) && "1.21.11".equals(Bukkit.getMinecraftVersion());
        if (commandDeskAllowed) {
            // evidence is created only together with commandDesk. The 100-tick task relies on this
            // when it calls commandDesk through evidence != null, and so does syncCommandDesk.
            evidence = new BridgeEvidence();
            commandDesk = new CommandDesk();
            Bukkit.getPluginManager().registerEvents(commandDesk, this);
            commandDesk.attach();
        }
        // Always created; the three flags come from config and are read later through its
        // inspection and diagnostics fields.
        playerWorkspace = new PlayerWorkspace(this,
                getConfig().getBoolean("allow-player-inspection", false),
                getConfig().getBoolean("allow-player-diagnostics", false),
                getConfig().getBoolean("allow-gameplay-flows", false));
        Bukkit.getPluginManager().registerEvents(playerWorkspace, this);
        // Seeds players who are already online, for example after a plugin reload. From then on
        // the join and quit handlers keep the set current.
        Bukkit.getOnlinePlayers().forEach(player -> players.add(player.getName()));
        plugins = new JsonArray(); descriptors = new JsonArray();
        // Covers every loaded plugin, this one included. The plugins list is uncapped, but
        // descriptors stop at 250 entries, and a null snapshot is skipped.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            configFolders.put(plugin.getName(), plugin.getDataFolder().toPath());
            JsonObject item = new JsonObject(); item.addProperty("name", plugin.getName()); item.addProperty("version", plugin.getPluginMeta().getVersion()); plugins.add(item);
            PluginMeta meta = plugin.getPluginMeta();
            PluginDescriptors.Data snapshot = PluginDescriptors.snapshot(plugin.getName(), meta.getVersion(), meta.getPluginDependencies(),
                    meta.getPluginSoftDependencies(), meta.getProvidedPlugins());
            if (snapshot != null && descriptors.size() < 250) {
                JsonObject descriptor = new JsonObject();
                descriptor.addProperty("name", snapshot.name()); descriptor.addProperty("version", snapshot.version());
                descriptor.addProperty("truncated", snapshot.truncated());
                JsonArray requires = new JsonArray(); JsonArray optional = new JsonArray(); JsonArray provides = new JsonArray();
                snapshot.requires().forEach(requires::add); snapshot.optional().forEach(optional::add); snapshot.provides().forEach(provides::add);
                descriptor.add("requires", requires); descriptor.add("optional", optional); descriptor.add("provides", provides);
                descriptors.add(descriptor);
            }
        }
        // Runs on the global-region scheduler, so it works on both Paper and Folia. It starts
        // after 1 tick and repeats every 100 ticks, about 5 seconds at 20 TPS. Server state is
        // read here on a server thread and published through the volatile fields.
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, task -> {
            minecraftVersion = Bukkit.getMinecraftVersion();
            if (evidence != null) evidence.capture(commandDesk.canObserveOperators());
            // Health is captured at most every 10 seconds. The timestamp advances even when
            // capture throws, so a failing capture is retried 10 seconds later, not on every run.
            if (System.currentTimeMillis() - lastHealthSnapshot >= 10_000) {
                try { HealthReadings.capture(folia, minecraftVersion); } catch (RuntimeException ignored) {}
                lastHealthSnapshot = System.currentTimeMillis();
            }
            software = Bukkit.getName(); maxPlayers = Bukkit.getMaxPlayers();
            if ("1.21.11".equals(minecraftVersion)) {
                // A failed snapshot zeroes worldSnapshotAt and keeps the previous array. The
                // heartbeat then sends the old worlds without an age field.
                try { worldSnapshots = WorldControls.snapshot(); worldSnapshotAt = System.currentTimeMillis(); }
                catch (RuntimeException ignored) { worldSnapshotAt = 0; }
            }
            if (!folia) {
                // Index 0 is Paper's one-minute TPS average. Folia, or any failure, reports null,
                // which is serialised as JSON null.
                try { tps = Bukkit.getTPS()[0]; } catch (Exception exception) { tps = null; }
            } else tps = null;
        }, 1, 100);
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "VoxelBridge-HTTP"); thread.setDaemon(true); return thread;
        });
        // Fixed delay counts the 6 seconds from the end of the previous tick, so a slow cycle of
        // several 9 second requests never overlaps the next one.
        executor.scheduleWithFixedDelay(this::tick, 0, 6, TimeUnit.SECONDS);
        // Assigned after the first tick is scheduled with zero delay, so tick may run before this
        // line; hence the null check on additionalPanels there.
        additionalPanels = new AdditionalPanels(this, endpoint, this::statusSnapshot, this::dispatchAction);
        getLogger().info("VoxelBridge started. All network operations run off the tick thread.");
    }

    @EventHandler public void onJoin(PlayerJoinEvent event) { players.add(event.getPlayer().getName()); }
    @EventHandler public void onQuit(PlayerQuitEvent event) { players.remove(event.getPlayer().getName()); }

    /**
     * Every step below shares one try block, so any exception outside the inner catches skips the
     * rest of that cycle and is logged at most once a minute.
     */
    private void tick() {
        if (!isEnabled()) return;
        try {
            // Pairing needs pairing-code when either credential is empty; without a code the cycle
            // ends before any heartbeat. A successful pair continues in the same cycle with the
            // new credentials.
            if (apiKey.isEmpty() || serverId.isEmpty()) {
                String code = getConfig().getString("pairing-code", "");
                if (code == null || code.isBlank()) return;
                JsonObject pair = new JsonObject(); pair.addProperty("pairing_code", code);
                JsonObject response = send("POST", "/agent/pair", pair, false);
                // A response missing either field throws here and lands in the outer catch.
                // Writing the config is handed to the global-region scheduler.
                serverId = response.get("server_id").getAsString(); apiKey = response.get("api_key").getAsString();
                Bukkit.getGlobalRegionScheduler().execute(this, () -> {
                    getConfig().set("server-id", serverId); getConfig().set("api-key", apiKey); getConfig().set("pairing-code", ""); saveConfig();
                    getLogger().info("Paired to Voxel Panel successfully.");
                });
            }
            JsonObject heartbeat = new JsonObject(); heartbeat.addProperty("version", minecraftVersion); heartbeat.addProperty("software", software); heartbeat.addProperty("max_players", maxPlayers);
            JsonArray playerArray = new JsonArray(); for (String name : players) playerArray.add(name); heartbeat.add("players", playerArray);
            heartbeat.add("plugins", plugins); heartbeat.addProperty("bridge_version", getDescription().getVersion());
            // The health field is omitted, not sent empty, when HealthReadings.payload throws.
            try { heartbeat.add("health", HealthReadings.payload()); } catch (RuntimeException ignored) {}
            Runtime runtime = Runtime.getRuntime(); heartbeat.addProperty("heap_used_bytes", runtime.totalMemory() - runtime.freeMemory()); heartbeat.addProperty("heap_max_bytes", runtime.maxMemory());
            JsonArray capabilities = new JsonArray();
            capabilities.add("modrinth-install-v1"); capabilities.add("server-controls-v1"); capabilities.add("performance-heap-v1"); capabilities.add("health-v1");
            if ("1.21.11".equals(minecraftVersion)) capabilities.add("server-controls-v2");
            // Version gates use the version last sampled by the server task, so capabilities
            // follow a live version change within about 5 seconds.
            if ("1.21.11".equals(minecraftVersion)) { capabilities.add("screen-announcements-v1"); if (!folia && "Paper".equals(software)) capabilities.add("server-controls-v3"); } capabilities.add("plugin-descriptors-v1");
            if ("1.21.11".equals(minecraftVersion)) {
                capabilities.add("world-rules-v1"); heartbeat.add("worlds", worldSnapshots);
                if (worldSnapshotAt > 0) heartbeat.addProperty("world_snapshot_age_ms", Math.max(0, System.currentTimeMillis() - worldSnapshotAt));
            }
            heartbeat.add("plugin_descriptors", descriptors); heartbeat.add("capabilities", capabilities); heartbeat.addProperty("plugin_install_enabled", installAllowed);
            capabilities.add("config-read-v1"); heartbeat.addProperty("config_sync_enabled", configSyncAllowed); capabilities.add("config-read-dashboard-v1");
            heartbeat.addProperty("config_sync_policy", configSyncPolicy); if (tps == null) heartbeat.add("tps", null); else heartbeat.addProperty("tps", tps);
            // Recomputed every cycle: the enable-time decision is ANDed with the current version,
            // so a version change turns the desk off without a restart.
            boolean deskAvailable = commandDeskAllowed && !folia && "1.21.11".equals(minecraftVersion);
            // disk and desk_features are sent only when the command desk was set up at enable.
            if (evidence != null) {
                JsonObject disk = BridgeEvidence.disk(); if (disk != null) heartbeat.add("disk", disk);
                JsonArray features = new JsonArray(); features.add("operator-state-v1"); features.add("sampling-v1"); heartbeat.add("desk_features", features);
            }
            heartbeat.addProperty("command_desk_available", deskAvailable);
            if (deskAvailable) capabilities.add("command-desk-v1");
            if ("1.21.11".equals(minecraftVersion)) {
                capabilities.add("player-controls-v1");
                if (playerWorkspace.inspection) capabilities.add("player-inspect-v1");
                if (playerWorkspace.diagnostics) capabilities.add("player-diagnostics-v1");
                // Read live from config on each cycle, unlike inspection and diagnostics, which
                // are fixed when PlayerWorkspace is built.
                if (getConfig().getBoolean("allow-gameplay-flows", false)) capabilities.add("gameplay-flows-v1");
            }
            heartbeat.addProperty("connection_role", "primary");
            heartbeat.addProperty("connection_access", "control");
            heartbeat.addProperty("connection_label", "Primary dashboard");
            if (additionalPanels != null) {
                heartbeat.add("linked_dashboards", additionalPanels.reports());
                heartbeat.addProperty("other_dashboard_count", additionalPanels.count());
            }
            // The response is kept so that config_sync_requested can be read further down in the
            // same cycle.
            JsonObject heartbeatResponse = send("POST", "/agent/heartbeat", heartbeat, true);
            // Player desk failures are swallowed so they never stop the heartbeat steps that
            // follow. Results are queued onto the HTTP executor, and rejection after shutdown is
            // ignored.
            if ("1.21.11".equals(minecraftVersion)) {
                try {
                    JsonObject batch = playerWorkspace.batch();
                    JsonObject response = send("POST", "/agent/player-desk/sync", batch, true);
                    playerWorkspace.accepted(batch, response, body -> {
                        try { executor.execute(() -> {
                            try { send("POST", "/agent/player-desk/result", body, true); } catch (Exception ignored) {}
                        }); } catch (RejectedExecutionException ignored) {}
                    });
                } catch (Exception ignored) {}
            }
            if (deskAvailable) {
                try { syncCommandDesk(); } catch (Exception ignored) {}
            }
            // Stays null unless the panel sent a real JSON boolean; strings, numbers or a missing
            // key all count as no request.
            Boolean requested = null;
            if (heartbeatResponse.has("config_sync_requested") && heartbeatResponse.get("config_sync_requested").isJsonPrimitive()
                    && heartbeatResponse.get("config_sync_requested").getAsJsonPrimitive().isBoolean()) {
                requested = heartbeatResponse.get("config_sync_requested").getAsBoolean();
            }
            configSyncAllowed = ConfigSyncPolicy.allowed(configSyncPolicy, requested);
            // Snapshots go out at most once every 60 seconds. lastConfigSync is set before the
            // attempt, so a failure also waits the full minute. The scan starts at the parent of
            // this plugin's data folder.
            if (configSyncAllowed && System.currentTimeMillis() - lastConfigSync >= 60_000) {
                lastConfigSync = System.currentTimeMillis();
                try {
                    JsonObject config = ConfigSnapshots.collect(getDataFolder().getParentFile().toPath(),
                            configFolders, ConfigSnapshots::validYaml);
                    send("POST", "/agent/config-snapshot", config, true);
                } catch (Exception ignored) {
                    getLogger().warning("Read-only config sync unavailable; Studio retains its previous snapshot. Server controls continue.");
                }
            }
            // A response without an "actions" array throws and skips the plugin job poll for this
            // cycle. A malformed action element also throws here, in dispatchAction, before any
            // action is scheduled.
            JsonObject poll = send("GET", "/agent/poll", null, true);
            for (JsonElement element : poll.getAsJsonArray("actions")) dispatchAction(element.getAsJsonObject());

            // compareAndSet lets only one cycle take the slot. Once a job is handed to the
            // installer, installPlugin's finally releases it; otherwise this block does.
            if (installAllowed && installBusy.compareAndSet(false, true)) {
                try {
                    JsonObject request = new JsonObject();
                    JsonObject polled = send("POST", "/agent/plugin-jobs/poll", request, true);
                    if (polled.has("job") && !polled.get("job").isJsonNull()) installer.execute(() -> installPlugin(polled.getAsJsonObject("job")));
                    else installBusy.set(false);
                } catch (Exception exception) {
                    installBusy.set(false); throw exception;
                }
            }
        } catch (Exception exception) {
            // Minimize recurring noise while still retaining an operator signal.
            if (System.currentTimeMillis() - lastErrorLog > 60_000) { getLogger().log(Level.WARNING, "NortaTec connection failed: " + exception.getMessage()); lastErrorLog = System.currentTimeMillis(); }
        }
    }

    /**
     * Builds the status object for AdditionalPanels. Arrays are deep-copied so the other panels
     * cannot change the shared lists. The world age is capped at 86,400,000 ms (one day). Unlike
     * the heartbeat, an exception from HealthReadings.payload propagates to the caller.
     */
    private JsonObject statusSnapshot() {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("version", minecraftVersion); snapshot.addProperty("software", software); snapshot.addProperty("max_players", maxPlayers);
        snapshot.addProperty("bridge_version", getDescription().getVersion()); JsonArray online = new JsonArray(); players.forEach(online::add);
        snapshot.add("players", online); snapshot.add("plugins", plugins.deepCopy()); snapshot.add("plugin_descriptors", descriptors.deepCopy());
        snapshot.add("worlds", worldSnapshots.deepCopy());
        if (worldSnapshotAt > 0) snapshot.addProperty("world_snapshot_age_ms", Math.min(86_400_000L, Math.max(0, System.currentTimeMillis() - worldSnapshotAt)));
        if (tps == null) snapshot.add("tps", null); else snapshot.addProperty("tps", tps);
        Runtime runtime = Runtime.getRuntime(); snapshot.addProperty("heap_used_bytes", runtime.totalMemory() - runtime.freeMemory()); snapshot.addProperty("heap_max_bytes", runtime.maxMemory());
        snapshot.add("health", HealthReadings.payload());
        snapshot.addProperty("other_dashboard_count", additionalPanels == null ? 0 : additionalPanels.count());
        return snapshot;
    }

    /**
     * The order matters: the batch is built, operator and profile evidence are attached, then the
     * sync is sent. After that, policy and profile are accepted, a new profile job may start, and
     * only then are commands queued. A missing "commands" array throws after acceptance.
     */
    private void syncCommandDesk() throws Exception {
        JsonObject batch = commandDesk.batch();
        JsonObject operators = evidence.operators();
        JsonObject profile = evidence.completed();
        if (operators != null) batch.add("operators", operators);
        if (profile != null) batch.add("profile", profile);
        JsonObject response = send("POST", "/agent/command-desk/sync", batch, true);
        commandDesk.accepted(batch, response.getAsJsonObject("policy"));
        evidence.accepted(profile);
        if (response.has("profile_job") && !response.get("profile_job").isJsonNull()) {
            evidence.start(response.getAsJsonObject("profile_job"));
        }
        for (JsonElement item : response.getAsJsonArray("commands")) {
            JsonObject command = item.getAsJsonObject();
            String id = command.get("id").getAsString();
            String line = command.get("command").getAsString();
            // A missing remaining_ms is treated as 0 and passed to dispatchDeadline.
            long deadline = CommandDesk.dispatchDeadline(command.has("remaining_ms") ? command.get("remaining_ms").getAsLong() : 0);
            Bukkit.getGlobalRegionScheduler().execute(this, () -> {
                // Each command gets exactly one receipt. Expiry and desk state are checked first,
                // then the allow-list, then the console dispatch; a dispatch returning false or
                // throwing gives "rejected".
                if (!commandDesk.canDispatch() || CommandDesk.expired(deadline)) { commandDesk.receipt(id, "expired"); return; }
                if (!CommandDesk.allowed(line)) { commandDesk.receipt(id, "rejected"); return; }
                try { boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line); commandDesk.receipt(id, ok ? "acknowledged" : "rejected"); }
                catch (Exception ignored) { commandDesk.receipt(id, "rejected"); }
            });
        }
    }

    /**
     * Runs on the installer thread. Installed names come from the enable-time plugins list. The
     * supplier lets the download stop once the plugin is disabled or installs are switched off.
     */
    private void installPlugin(JsonObject job) {
        JsonObject result = new JsonObject(); result.addProperty("id", job.get("id").getAsString());
        try {
            Set<String> installed = new HashSet<>();
            for (JsonElement element : plugins) installed.add(element.getAsJsonObject().get("name").getAsString());
            JarTransfer.Identity identity = PluginInstaller.download(http, job, endpoint, serverId, apiKey,
                    getDataFolder().getParentFile().toPath(), installed, folia, minecraftVersion, () -> isEnabled() && installAllowed);
            result.addProperty("ok", true); result.addProperty("message", "Verified JAR added. Restart Minecraft through your host to load it.");
            // The reported version is cut to 80 characters and the error message below to 200,
            // keeping the completion payload bounded.
            result.addProperty("plugin_name", identity.name()); result.addProperty("plugin_version", identity.version().substring(0, Math.min(80, identity.version().length())));
        } catch (Exception exception) {
            result.addProperty("ok", false); String description = exception.getMessage() == null ? "Installation failed" : exception.getMessage();
            result.addProperty("message", description.substring(0, Math.min(200, description.length())));
        }
        // The finally block runs even after the early return, so installBusy is always released
        // whether or not the acknowledgement reached the panel.
        try { send("POST", "/agent/plugin-jobs/complete", result, true); }
        catch (Exception exception) { getLogger().warning("Could not acknowledge plugin installation; the idempotent request may be offered again."); return; }
        finally { installBusy.set(false); }
    }

    /**
     * The default completion reports results to the primary panel through complete;
     * AdditionalPanels passes its own completion to the overload.
     */
    private void dispatchAction(JsonObject action) { dispatchAction(action, this::complete); }

    /**
     * id, type and payload are read on the caller's thread, so a malformed action throws there,
     * not on the server thread. Handlers are tried in this order: announcements, player controls,
     * expanded controls, world rules, then named commands. Expanded controls other than
     * player_limit fall through to commandFor.
     */
    private void dispatchAction(JsonObject action, PanelSession.Completion completion) {
        int id = action.get("id").getAsInt(); String type = action.get("type").getAsString(); JsonObject payload = action.getAsJsonObject("payload");
        Bukkit.getGlobalRegionScheduler().execute(this, () -> {
            try {
                if ("announcement".equals(type) || "clear_announcements".equals(type)) {
                    if (!"1.21.11".equals(minecraftVersion)) throw new IllegalArgumentException("Unsupported Minecraft version");
                    ScreenAnnouncements.send(this, type, payload, (ok, message) -> completion.complete(id, ok, message));
                    return;
                }
                if (PlayerWorkspace.handles(type)) {
                    if (!"1.21.11".equals(minecraftVersion)) throw new IllegalArgumentException("Unsupported player control version");
                    playerWorkspace.control(type, payload, (ok, message) -> completion.complete(id, ok, message));
                    return;
                }
                if (ExpandedControls.handles(type)) {
                    if (folia || !"Paper".equals(software) || !"1.21.11".equals(minecraftVersion)) throw new IllegalArgumentException("Unsupported named control platform");
                    // The payload's key set must equal the expected set exactly, so both extra and
                    // missing fields are rejected.
                    if (!payload.keySet().equals(ExpandedControls.keys(type))) throw new IllegalArgumentException("Unexpected control fields");
                    if (payload.has("player") && Bukkit.getPlayerExact(payload.get("player").getAsString()) == null) throw new IllegalArgumentException("Player is not online");
                    if ("player_limit".equals(type)) {
                        int target = ExpandedControls.playerLimit(key -> payload.has(key) && payload.get(key).isJsonPrimitive() ? payload.get(key).getAsString() : "", System.currentTimeMillis() / 1000);
                        Bukkit.getServer().setMaxPlayers(target);
                        // Success is judged by reading the limit back after setting it, not by the
                        // setter returning.
                        completion.complete(id, Bukkit.getMaxPlayers() == target,
                                "Vanilla join limit now " + Bukkit.getMaxPlayers() + ". Host limits and plugin overrides remain separate; persistence after restart is not guaranteed.");
                        return;
                    }
                }
                if ("world_rules".equals(type)) {
                    if (!"1.21.11".equals(minecraftVersion)) throw new IllegalArgumentException("Unsupported Minecraft version");
                    // After applying the rules, the world snapshot is refreshed at once so the
                    // next heartbeat shows the change without waiting for the 100-tick task.
                    String message = WorldControls.apply(payload); worldSnapshots = WorldControls.snapshot(); worldSnapshotAt = System.currentTimeMillis(); completion.complete(id, true, message); return;
                }
                String command = commandFor(type, payload);
                if (command == null) throw new IllegalArgumentException("Unsupported action");
                boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                completion.complete(id, ok, ok ? "Dispatched successfully" : "Command rejected");
            } catch (Exception exception) { completion.complete(id, false, "world_rules".equals(type)
                    ? "World rules rejected or could not be verified. Inspect fresh values; do not retry blindly." : "Rejected: " + exception.getClass().getSimpleName()); }
        });
    }

    /**
     * Missing, null or non-primitive payload values become empty strings before they reach the
     * command builders. Expanded controls also receive the current Unix time in seconds. A null
     * return means the type is unsupported on this version.
     */
    private String commandFor(String type, JsonObject payload) {
        if (ExpandedControls.handles(type)) return ExpandedControls.command(type,
                key -> payload.has(key) && payload.get(key).isJsonPrimitive() ? payload.get(key).getAsString() : "", System.currentTimeMillis() / 1000);
        if (NamedControls.expanded(type) && !"1.21.11".equals(minecraftVersion)) return null;
        return NamedControls.command(type, key -> payload.has(key) && !payload.get(key).isJsonNull() && payload.get(key).isJsonPrimitive()
                ? payload.get(key).getAsString() : "");
    }

    /**
     * Posts on the HTTP executor, so the server thread that finished the action never waits on the
     * network. The report queues behind any running tick on that single thread.
     */
    private void complete(int id, boolean ok, String result) {
        executor.execute(() -> { try { JsonObject payload = new JsonObject(); payload.addProperty("id", id); payload.addProperty("ok", ok); payload.addProperty("result", result); send("POST", "/agent/complete", payload, true); } catch (Exception exception) { getLogger().warning("Could not report action " + id + ": " + exception.getMessage()); } });
    }

    /**
     * The payload may be null only for GET, since POST serialises it. Any status outside 200–299
     * throws, naming the code and path. Because the body is parsed as a JSON object, an empty or
     * non-object body also throws.
     */
    private JsonObject send(String method, String path, JsonObject payload, boolean authenticated) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(endpoint + path)).timeout(Duration.ofSeconds(9))
                .header("Content-Type", "application/json").header("User-Agent", "VoxelBridge/0.3");
        if (authenticated) { builder.header("Authorization", "Bearer " + apiKey); builder.header("X-Server-ID", serverId); }
        if ("POST".equals(method)) builder.POST(HttpRequest.BodyPublishers.ofString(payload.toString())); else builder.GET();
        HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) throw new IllegalStateException("HTTP " + response.statusCode() + " on " + path);
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * shutdownNow interrupts a running tick or install. The null checks cover the early return in
     * onEnable, where no executors were ever created.
     */
    @Override public void onDisable() {
        if (additionalPanels != null) additionalPanels.close();
        if (commandDesk != null) commandDesk.close();
        if (evidence != null) evidence.close();
        if (installer != null) installer.shutdownNow();
        if (executor != null) executor.shutdownNow();
    }
}
