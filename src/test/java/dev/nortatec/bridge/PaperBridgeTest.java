/*
 * Runs one VoxelBridge end to end. @BeforeAll starts it through Harness.start with a second plugin
 * and two VoxelPanel dashboards. Each ordered test then queues answers on a dashboard and waits
 * for the bridge's next matching request. All tests share that one running server, so state
 * carries forward: the joined players, the changed player limit and game rules, and the paired
 * credentials. The order annotations are therefore required, and test 17 stops the host, so
 * nothing may follow it.
 */
package dev.nortatec.bridge;

import static dev.nortatec.bridge.Harness.action;
import static dev.nortatec.bridge.Harness.actions;
import static dev.nortatec.bridge.Harness.await;
import static dev.nortatec.bridge.Harness.completion;
import static dev.nortatec.bridge.Harness.count;
import static dev.nortatec.bridge.Harness.has;
import static dev.nortatec.bridge.Harness.queue;
import static dev.nortatec.bridge.Harness.soon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.PaperHost;
import standin.VoxelPanel;

/** Jobs P2 to P17 of one VoxelBridge, loaded by the Paper stand-in and paired with the panel stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PaperBridgeTest {
    /** A second plugin, so that config sync has a folder to read. */
    public static final class Other extends JavaPlugin {}

    @TempDir static Path folder;
    /**
     * The primary and the additional dashboard. Each is given port 0, and the real port is read
     * back through port() when the additional entry is written.
     */
    static VoxelPanel panel, second;
    static JavaPlugin plugin;

    @BeforeAll static void start() throws Exception {
        panel = new VoxelPanel(0, List.of("PRIMARY-CODE-01"));
        second = new VoxelPanel(0, List.of("SECOND-CODE-0001"));
        Path data = Files.createDirectories(folder.resolve("plugins/VoxelBridge")), other = Files.createDirectories(folder.resolve("plugins/Other"));
        // The one additional connection points at the second dashboard with moderate access and an
        // unpaired code. Test 16 expects it to be paired and cleared on disk.
        Files.writeString(data.resolve("connections.yml"), "panels:\n- id: second\n  label: Second dashboard\n  enabled: true\n  panel-url: http://127.0.0.1:" + second.port()
                + "\n  access: moderate\n  pairing-code: SECOND-CODE-0001\n  server-id: ''\n  api-key: ''\n");
        // The Other plugin gets three YAML files. Test 10 expects only config.yml in the snapshot
        // and two skips.
        Files.writeString(other.resolve("config.yml"), "greeting: hello\nmax-homes: 3\n");
        Files.writeString(other.resolve("secrets.yml"), "colour: red\n");
        Files.writeString(other.resolve("links.yml"), "site: https://example.org\n");
        Path otherYml = Files.writeString(folder.resolve("other.yml"), "name: Other\nversion: 2.0\nmain: " + Other.class.getName() + "\n");
        // Every optional feature is switched on in the primary config so later tests can reach it.
        // The false flag is the one PaperStartTest sets to true for its Folia run.
        plugin = Harness.start(folder, otherYml, false, Harness.config(panel, "PRIMARY-CODE-01", "allow-plugin-installation: true\nallow-player-inspection: true\n"
                + "allow-player-diagnostics: true\nallow-gameplay-flows: true\nallow-config-sync: true\n"));
        // The second player joins as operator, and test 11 reads that player back as the first
        // operator name.
        PaperHost.console("join Alice");
        PaperHost.console("join Bob op");
        // Waiting for the first poll means pairing has finished before any test runs, which test 2
        // relies on.
        await(panel, "/agent/poll", 0, body -> true);
    }

    /**
     * The host is stopped here only if it is still enabled, since test 17 normally stops it. Both
     * dashboards are closed either way.
     */
    @AfterAll static void stop() { if (plugin.isEnabled()) PaperHost.stop(); panel.close(); second.close(); }

    @Test @Order(2) void pairingSavesTheCredentialsAndEmptiesTheCode() {
        // A single pairing request suffices. Afterwards the config holds a 43-character key and a
        // 24-character id instead of the code.
        assertEquals(1, count(panel, "/agent/pair"));
        assertEquals("", plugin.getConfig().getString("pairing-code", null));
        assertEquals(43, plugin.getConfig().getString("api-key", "").length());
        assertEquals(24, plugin.getConfig().getString("server-id", "").length());
    }

    @Test @Order(3) void heartbeatCarriesPlayersAndServerState() throws Exception {
        // Counting first and awaiting from that index ignores heartbeats sent before the join, so
        // the predicate sees only later bodies.
        int from = count(panel, "/agent/heartbeat");
        PaperHost.console("join Carol");
        JsonObject beat = await(panel, "/agent/heartbeat", from, body -> has(body.getAsJsonArray("players"), "Carol"));
        assertEquals("1.21.11", beat.get("version").getAsString());
        assertEquals("Paper", beat.get("software").getAsString());
        assertEquals(20, beat.get("max_players").getAsInt());
        assertEquals(2, beat.getAsJsonArray("plugins").size());
        assertEquals("Other", beat.getAsJsonArray("plugin_descriptors").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject health = beat.getAsJsonObject("health");
        assertEquals("paper-counts", health.get("world_scope").getAsString());
        assertTrue(health.has("gc_count") && health.has("uptime_ms") && health.getAsJsonArray("worlds").size() == 1);
        assertTrue(beat.get("heap_used_bytes").getAsLong() > 0 && beat.get("tps").getAsDouble() > 0);
        assertTrue(has(beat.getAsJsonArray("capabilities"), "command-desk-v1") && has(beat.getAsJsonArray("capabilities"), "player-inspect-v1"));
        assertTrue(beat.getAsJsonArray("worlds").get(0).getAsJsonObject().getAsJsonObject("rules").get("pvp").getAsBoolean());
        assertTrue(beat.getAsJsonObject("disk").get("total").getAsLong() > 0);
        assertTrue(beat.get("command_desk_available").getAsBoolean());
        // The one linked dashboard is the additional connection from connections.yml.
        assertEquals(1, beat.getAsJsonArray("linked_dashboards").size());
        PaperHost.console("quit Carol");
        // Starting at from + 1 skips past the heartbeat matched above, so the player's absence
        // must show in a later one.
        await(panel, "/agent/heartbeat", from + 1, body -> !has(body.getAsJsonArray("players"), "Carol"));
    }

    @Test @Order(4) void namedControlsRunAsConsoleCommands() throws Exception {
        // These actions carry no expires field and still succeed, unlike the expanded controls in
        // test 5. Ids 4 and 5 must fail, on an empty message and on an unknown game mode.
        actions(panel, action(1, "say", "{\"message\":\"Hello\"}"), action(2, "gamemode", "{\"player\":\"Alice\",\"value\":\"creative\"}"),
                action(3, "rule_pvp", "{\"value\":\"false\"}"), action(4, "say", "{\"message\":\"\"}"), action(5, "gamemode", "{\"player\":\"Alice\",\"value\":\"god\"}"));
        for (int id = 1; id <= 3; id++) assertEquals("Dispatched successfully", completion(panel, id).get("result").getAsString());
        assertFalse(completion(panel, 4).get("ok").getAsBoolean());
        assertFalse(completion(panel, 5).get("ok").getAsBoolean());
    }

    @Test @Order(5) void expandedControlsCheckKeysExpiryAndPlayer() throws Exception {
        // Each expanded action carries an expiry taken from soon(). Id 14 sets its expiry 200
        // below that, and id 15 adds a value field to heal.
        long expires = soon();
        actions(panel, action(11, "give_effect", "{\"player\":\"Alice\",\"value\":\"speed\",\"expires\":" + expires + "}"),
                action(12, "weather_rain_for", "{\"value\":\"5\",\"expires\":" + expires + "}"),
                action(13, "player_limit", "{\"value\":\"50\",\"expires\":" + expires + "}"),
                action(14, "heal", "{\"player\":\"Alice\",\"expires\":" + (expires - 200) + "}"),
                action(15, "heal", "{\"player\":\"Alice\",\"value\":\"x\",\"expires\":" + expires + "}"),
                action(16, "feed", "{\"player\":\"Nobody\",\"expires\":" + expires + "}"));
        assertTrue(completion(panel, 11).get("ok").getAsBoolean());
        assertTrue(completion(panel, 12).get("ok").getAsBoolean());
        assertTrue(completion(panel, 13).get("ok").getAsBoolean());
        // The player-limit action must really change the server, not just report success.
        assertEquals(50, Bukkit.getMaxPlayers());
        // The three refusals: an expiry 200 below soon(), a value field on heal, and a player who
        // is not online.
        for (int id = 14; id <= 16; id++) assertFalse(completion(panel, id).get("ok").getAsBoolean());
    }

    @Test @Order(6) void announcementsShowAndClearTitles() throws Exception {
        // Two players are online at this point, because the player who joined in test 3 quit
        // again. So the announcement reaches two of two, and both carry the title.
        actions(panel, action(21, "announcement", "{\"message\":\"Restart soon\",\"subtitle\":\"\",\"colour\":\"#ff5555\",\"duration\":5,\"expires\":" + soon() + "}"));
        String result = completion(panel, 21).get("result").getAsString();
        assertTrue(result.contains("handed to 2 of 2"), result);
        assertEquals("Restart soon", Bukkit.getPlayerExact("Alice").title);
        assertEquals("Restart soon", Bukkit.getPlayerExact("Bob").title);
        // Clearing removes the title set above; one player is checked for it.
        actions(panel, action(22, "clear_announcements", "{\"expires\":" + soon() + "}"));
        assertTrue(completion(panel, 22).get("ok").getAsBoolean());
        assertNull(Bukkit.getPlayerExact("Bob").title);
    }

    @Test @Order(7) void playerControlsChangeThatPlayer() throws Exception {
        Player alice = Bukkit.getPlayerExact("Alice");
        // Fire and low air are set first so environment_rescue has something to undo. It must put
        // out the fire and refill the air to 300.
        alice.fireTicks = 100;
        alice.remainingAir = 10;
        actions(panel, action(31, "personal_time", "{\"player\":\"Alice\",\"value\":\"night\",\"expires\":" + soon() + "}"),
                action(32, "personal_weather", "{\"player\":\"Alice\",\"value\":\"rain\",\"expires\":" + soon() + "}"),
                action(33, "environment_rescue", "{\"player\":\"Alice\",\"expires\":" + soon() + "}"),
                action(34, "compass_spawn", "{\"player\":\"Alice\",\"expires\":" + soon() + "}"));
        for (int id = 31; id <= 34; id++) assertTrue(completion(panel, id).get("ok").getAsBoolean());
        // Night becomes a fixed, non-relative player time of 18000, and rain becomes the DOWNFALL
        // weather type.
        assertEquals(18000, alice.playerTime);
        assertFalse(alice.playerTimeRelative);
        assertEquals(WeatherType.DOWNFALL, alice.playerWeather);
        assertEquals(0, alice.fireTicks);
        assertEquals(300, alice.remainingAir);
        assertEquals(0, alice.compassTarget.getBlockX());
    }

    @Test @Order(8) void worldRulesAreWrittenReadBackAndRolledBack() throws Exception {
        World world = Bukkit.getWorlds().get(0);
        String id = world.getUID().toString();
        // A world_rules action names its world by UID and lists the values it expects to find next
        // to the changes. Here the expectations match the current values, so both rules are
        // written.
        actions(panel, action(41, "world_rules", "{\"world_id\":\"" + id + "\",\"expected\":{\"keep_inventory\":false,\"mob_griefing\":true},"
                + "\"changes\":{\"keep_inventory\":true,\"mob_griefing\":false},\"expires\":" + soon() + "}"));
        assertTrue(completion(panel, 41).get("ok").getAsBoolean());
        // Counting after the completion means the awaited heartbeat is sent after the write, so it
        // must report the new values.
        int from = count(panel, "/agent/heartbeat");
        assertTrue(world.getGameRuleValue(GameRules.KEEP_INVENTORY));
        JsonObject beat = await(panel, "/agent/heartbeat", from, body -> true);
        JsonObject rules = beat.getAsJsonArray("worlds").get(0).getAsJsonObject().getAsJsonObject("rules");
        assertTrue(rules.get("keep_inventory").getAsBoolean());
        assertFalse(rules.get("mob_griefing").getAsBoolean());
        // Stale expectations are refused, and a refused write rolls back what was already written.
        world.locked.add(GameRules.PVP);
        // Action 42 expects keep_inventory false, which is stale after action 41. Action 43
        // matches the current values but also changes PVP, which is locked. Its keep_inventory
        // write must therefore be undone, and both rules read back unchanged.
        actions(panel, action(42, "world_rules", "{\"world_id\":\"" + id + "\",\"expected\":{\"keep_inventory\":false},\"changes\":{\"keep_inventory\":true},\"expires\":" + soon() + "}"),
                action(43, "world_rules", "{\"world_id\":\"" + id + "\",\"expected\":{\"keep_inventory\":true,\"pvp\":true},"
                        + "\"changes\":{\"keep_inventory\":false,\"pvp\":false},\"expires\":" + soon() + "}"));
        assertFalse(completion(panel, 42).get("ok").getAsBoolean());
        assertFalse(completion(panel, 43).get("ok").getAsBoolean());
        assertTrue(world.getGameRuleValue(GameRules.KEEP_INVENTORY));
        assertTrue(world.getGameRuleValue(GameRules.PVP));
        // Unlocking PVP restores a normal world for the later tests.
        world.locked.clear();
    }

    @Test @Order(9) void uploadJobInstallsAVerifiedPlugin() throws Exception {
        // Builds a jar whose plugin.yml names Tool 1.4.0. The job carries the jar's own hash and
        // the platform paper.
        Path jar = Harness.jar(folder.resolve("Tool.jar"), "plugin.yml", "name: Tool\nversion: 1.4.0\nmain: tool.Tool\n");
        queue(panel, "/agent/plugin-jobs/poll", Harness.job(panel, "aaaaaaaaaaaaaaaaaaaaaaa1", "ToolProj", jar, JarTransfer.hash(jar), "paper"));
        // Jobs are told apart by the last character of their ids, so each await picks its own
        // completion from the shared request list.
        JsonObject done = await(panel, "/agent/plugin-jobs/complete", 0, body -> body.get("id").getAsString().endsWith("1"));
        assertTrue(done.get("ok").getAsBoolean(), done.toString());
        assertEquals("Tool", done.get("plugin_name").getAsString());
        assertEquals("1.4.0", done.get("plugin_version").getAsString());
        // The installed file name comes from the job's project name with Version1 appended, not
        // from the name in plugin.yml.
        assertTrue(Files.exists(folder.resolve("plugins/NortaTec-upload-ToolProj-Version1.jar")));
        // The same jar under another id and project, but with a hash differing from the jar's. The
        // job must fail and leave no file in plugins.
        queue(panel, "/agent/plugin-jobs/poll", Harness.job(panel, "aaaaaaaaaaaaaaaaaaaaaaa2", "OtherPrj", jar, "0".repeat(128), "paper"));
        assertFalse(await(panel, "/agent/plugin-jobs/complete", 0, body -> body.get("id").getAsString().endsWith("2")).get("ok").getAsBoolean());
        assertFalse(Files.exists(folder.resolve("plugins/NortaTec-upload-OtherPrj-Version1.jar")));
    }

    @Test @Order(10) void configSnapshotHoldsOnlyHarmlessYaml() throws Exception {
        // The snapshot arrives without any answer being queued. Of Other's three files only
        // config.yml is kept, and two entries are counted as skipped.
        JsonObject snapshot = await(panel, "/agent/config-snapshot", 0, body -> true);
        JsonArray configs = snapshot.getAsJsonArray("configs");
        assertEquals(1, configs.size());
        assertEquals("plugins/Other/config.yml", configs.get(0).getAsJsonObject().get("path").getAsString());
        assertEquals(2, snapshot.get("skipped").getAsInt());
    }

    @Test @Order(11) void commandDeskAuditsLogsAndRunsRemoteCommands() throws Exception {
        // The lease policy switches on audit events, log lines and the operator list.
        String lease = "\"policy\":{\"lease_ms\":20000,\"audit\":true,\"logs\":true,\"operators\":true}";
        int from = count(panel, "/agent/command-desk/sync");
        // The first answer holds three commands: one runnable, one whose text looks like a login
        // with a password, and one with no time left. The second answer is what the following sync
        // receives.
        queue(panel, "/agent/command-desk/sync", "{" + lease + ",\"commands\":[{\"id\":\"c1\",\"command\":\"list\",\"remaining_ms\":10000},"
                + "{\"id\":\"c2\",\"command\":\"login hunter2\",\"remaining_ms\":10000},{\"id\":\"c3\",\"command\":\"list\",\"remaining_ms\":0}]}");
        queue(panel, "/agent/command-desk/sync", "{" + lease + ",\"commands\":[]}");
        // Waiting until the first answer is taken means the console command and warnings below are
        // reported in a later sync.
        Harness.taken(panel, "/agent/command-desk/sync", from);
        PaperHost.console("whitelist add Dave");
        plugin.getLogger().warning("Disk almost full");
        // The log line that names a token must be withheld, while the disk warning passes through
        // verbatim.
        plugin.getLogger().warning("Using token abc123");
        JsonObject sync = await(panel, "/agent/command-desk/sync", from + 1, body -> body.getAsJsonArray("receipts").size() == 3);
        // Receipts follow command order: acknowledged for the runnable command, rejected for the
        // credential-like text, expired for zero remaining time.
        assertEquals(List.of("c1:acknowledged", "c2:rejected", "c3:expired"), sync.getAsJsonArray("receipts").asList().stream()
                .map(JsonElement::getAsJsonObject).map(row -> row.get("id").getAsString() + ":" + row.get("status").getAsString()).toList());
        JsonObject event = sync.getAsJsonArray("events").get(0).getAsJsonObject();
        // The whitelist command typed at the console is audited with source server and verb
        // whitelist.
        assertEquals("server:whitelist", event.get("source").getAsString() + ":" + event.get("verb").getAsString());
        List<String> lines = sync.getAsJsonArray("lines").asList().stream().map(line -> line.getAsJsonObject().get("text").getAsString()).toList();
        assertEquals(List.of("Disk almost full", "[Sensitive or chat-like log line withheld]"), lines);
        assertEquals("Bob", sync.getAsJsonObject("operators").getAsJsonArray("names").get(0).getAsString());
    }

    @Test @Order(12) void profileJobSendsStackSamples() throws Exception {
        int from = count(panel, "/agent/command-desk/sync");
        // A profile job with five seconds left, under a policy that turns the lease, audit and
        // logs off. The reply must carry the job's id with samples and stack frames.
        queue(panel, "/agent/command-desk/sync", "{\"policy\":{\"lease_ms\":0,\"audit\":false,\"logs\":false},\"commands\":[],\"profile_job\":{\"id\":\"profile-1\",\"remaining_ms\":5000}}");
        JsonObject profile = await(panel, "/agent/command-desk/sync", from, body -> body.has("profile")).getAsJsonObject("profile");
        assertEquals("profile-1", profile.get("id").getAsString());
        assertTrue(profile.get("samples").getAsInt() > 0 && !profile.getAsJsonArray("frames").isEmpty());
    }

    @Test @Order(13) void diagnosticsReportLoginJoinAndQuit() throws Exception {
        int from = count(panel, "/agent/player-desk/sync");
        // The 45-second diagnostics lease is taken before the player joins, so the whole login,
        // join and quit sequence is reported, in that order.
        queue(panel, "/agent/player-desk/sync", "{\"diagnostics_lease_ms\":45000,\"flows\":[],\"jobs\":[]}");
        Harness.taken(panel, "/agent/player-desk/sync", from);
        PaperHost.console("join Erin");
        PaperHost.console("quit Erin");
        JsonObject sync = await(panel, "/agent/player-desk/sync", from + 1, body -> !body.getAsJsonArray("events").isEmpty());
        assertEquals(List.of("login", "joined", "quit"), sync.getAsJsonArray("events").asList().stream().map(event -> event.getAsJsonObject().get("stage").getAsString()).toList());
    }

    @Test @Order(14) void inspectionJobsReturnInventoryAndProbe() throws Exception {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 1);
        sword.getItemMeta().displayName(Component.text("Edge"));
        // The sword is named and enchanted before it goes into slot 3, so one string checks slot,
        // material, name and enchantment at once.
        sword.addEnchantment(new Enchantment(new NamespacedKey("minecraft", "sharpness")), 5);
        Bukkit.getPlayerExact("Alice").getInventory().setItem(3, sword);
        queue(panel, "/agent/player-desk/sync", "{\"diagnostics_lease_ms\":0,\"flows\":[],\"jobs\":[{\"id\":\"11111111-2222-3333-4444-555555555551\",\"player\":\"Alice\",\"kind\":\"inventory\",\"remaining_ms\":20000},"
                + "{\"id\":\"11111111-2222-3333-4444-555555555552\",\"player\":\"Bob\",\"kind\":\"probe\",\"remaining_ms\":20000,\"permission\":\"tool.use\"}]}");
        JsonObject inventory = await(panel, "/agent/player-desk/result", 0, body -> body.get("id").getAsString().endsWith("1"));
        // 41 is the inventory size the report gives, not the number of filled slots. The slot is
        // printed raw, and a JSON number has no quotes.
        assertEquals(41, inventory.get("size").getAsInt());
        JsonObject item = inventory.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("3 DIAMOND_SWORD Edge minecraft:sharpness=5", item.get("slot") + " " + item.get("material").getAsString() + " " + item.get("name").getAsString() + " " + item.getAsJsonArray("enchantments").get(0).getAsString());
        // The probe targets the operator player and names a permission node. Food is expected full
        // at 20 and the permission granted.
        JsonObject probe = await(panel, "/agent/player-desk/result", 0, body -> body.get("id").getAsString().endsWith("2")).getAsJsonObject("probe");
        assertEquals(20, probe.get("food").getAsInt());
        assertTrue(probe.get("permitted").getAsBoolean());
    }

    @Test @Order(15) void joinFlowShowsItsTitleAndCountsTheHit() throws Exception {
        int from = count(panel, "/agent/player-desk/sync");
        // A join-triggered flow with no bounds, an empty player field and a ten-second cooldown.
        // The {player} in its title is replaced with the joining player's name.
        queue(panel, "/agent/player-desk/sync", "{\"diagnostics_lease_ms\":0,\"jobs\":[],\"flows\":[{\"id\":\"0123456789abcdef0123abcd\",\"version\":1,\"remaining_ms\":45000,"
                + "\"definition\":{\"name\":\"Welcome\",\"trigger\":\"join\",\"bounds\":[],\"player\":\"\",\"cooldown_seconds\":10,"
                + "\"actions\":[{\"kind\":\"title\",\"text\":\"Welcome {player}\",\"subtitle\":\"\",\"colour\":\"#55ff55\"}]}}]}");
        Harness.taken(panel, "/agent/player-desk/sync", from);
        PaperHost.console("join Frank");
        assertEquals("Welcome Frank", Bukkit.getPlayerExact("Frank").title);
        // The flow's single hit is counted and reported in a later player-desk sync.
        JsonObject sync = await(panel, "/agent/player-desk/sync", from + 1, body -> !body.getAsJsonArray("counts").isEmpty());
        assertEquals(1, sync.getAsJsonArray("counts").get(0).getAsJsonObject().get("count").getAsInt());
    }

    @Test @Order(16) void additionalDashboardPairsAndRunsOnlyWhatItsAccessAllows() throws Exception {
        // The additional dashboard pairs on its own. Its heartbeat reports moderate access and
        // lists say but not gamemode among the allowed control types.
        JsonObject beat = await(second, "/agent/heartbeat", 0, body -> true);
        assertEquals("moderate", beat.get("connection_access").getAsString());
        assertTrue(has(beat.getAsJsonArray("allowed_control_types"), "say") && !has(beat.getAsJsonArray("allowed_control_types"), "gamemode"));
        String saved = Files.readString(folder.resolve("plugins/VoxelBridge/connections.yml"));
        // Pairing is written back to connections.yml: the code is blanked and the server id filled
        // in.
        assertTrue(saved.contains("pairing-code: ''") && !saved.contains("server-id: ''"), saved);
        actions(second, action(51, "say", "{\"message\":\"From the second dashboard\",\"expires\":" + soon() + "}"),
                action(52, "gamemode", "{\"player\":\"Alice\",\"value\":\"creative\",\"expires\":" + soon() + "}"));
        assertTrue(completion(second, 51).get("ok").getAsBoolean());
        assertFalse(completion(second, 52).get("ok").getAsBoolean());
        // The primary dashboard must receive no completion for ids above 50, so results go only to
        // the dashboard that sent the action.
        assertEquals(0, panel.requests("/agent/complete").stream().filter(body -> body.get("id").getAsInt() > 50).count());
        int from = count(panel, "/agent/heartbeat");
        // The primary heartbeat lists the additional connection with state connected.
        JsonObject linked = await(panel, "/agent/heartbeat", from, body -> true).getAsJsonArray("linked_dashboards").get(0).getAsJsonObject();
        assertEquals("connected", linked.get("state").getAsString());
    }

    @Test @Order(17) void disableStopsEveryConnection() throws Exception {
        // Stopping the host disables the plugin. Over the seven-second wait neither dashboard may
        // see another heartbeat, so both sessions must stop with it.
        PaperHost.stop();
        assertFalse(plugin.isEnabled());
        int primary = count(panel, "/agent/heartbeat"), additional = count(second, "/agent/heartbeat");
        Thread.sleep(7_000);
        assertEquals(primary, count(panel, "/agent/heartbeat"));
        assertEquals(additional, count(second, "/agent/heartbeat"));
    }
}
