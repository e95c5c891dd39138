package dev.nortatec.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PaperHost;

/** The rules that the command desk, the player desk and gameplay flows rest on (jobs P11 to P15). */
class DeskRulesTest {
    public static final class Rules extends JavaPlugin {}

    @TempDir static Path folder;
    static JavaPlugin plugin;

    @BeforeAll static void start() throws Exception {
        PaperHost.start(false);
        Path yml = Files.writeString(folder.resolve("plugin.yml"), "name: Rules\nversion: 1\nmain: " + Rules.class.getName() + "\n");
        plugin = PaperHost.load(folder, yml.toUri().toURL(), Rules.class.getClassLoader());
        PaperHost.enableAll();
        PaperHost.console("join Alice");
        PaperHost.console("join Bob op");
    }

    @AfterAll static void stop() { PaperHost.stop(); }

    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    private static JsonObject lease(boolean audit, boolean logs) { return json("{\"lease_ms\":20000,\"audit\":" + audit + ",\"logs\":" + logs + "}"); }

    private static List<String> ids(JsonArray rows) { return rows.asList().stream().map(row -> row.getAsJsonObject().get("id").getAsString()).toList(); }

    @Test void commandDeskAuditsOnlyUnderItsLeaseAndAcknowledgesRowsById() {
        CommandDesk desk = new CommandDesk();
        desk.server(new ServerCommandEvent(Bukkit.getConsoleSender(), "stop"));
        assertTrue(desk.batch().getAsJsonArray("events").isEmpty());
        desk.accepted(desk.batch(), lease(true, true));
        desk.server(new ServerCommandEvent(Bukkit.getConsoleSender(), "say hi"));
        RemoteServerCommandEvent rcon = new RemoteServerCommandEvent(Bukkit.getConsoleSender(), "op Bob");
        desk.server(rcon);
        desk.remote(rcon);
        desk.player(new PlayerCommandPreprocessEvent(Bukkit.getPlayerExact("Alice"), "/spawn"));
        desk.player(new PlayerCommandPreprocessEvent(Bukkit.getPlayerExact("Alice"), "/ban Bob"));
        desk.player(new PlayerCommandPreprocessEvent(Bukkit.getPlayerExact("Bob"), "/authme:login secret"));
        desk.player(new PlayerCommandPreprocessEvent(Bukkit.getPlayerExact("Bob"), "/spawn"));
        JsonArray events = desk.batch().getAsJsonArray("events");
        assertEquals(List.of("server say", "rcon op", "player ban"), events.asList().stream().map(row -> row.getAsJsonObject().get("source").getAsString() + " " + row.getAsJsonObject().get("verb").getAsString()).toList());
        desk.receipt("r1", "acknowledged");
        desk.receipt("r2", "rejected");
        JsonObject sent = desk.batch();
        desk.receipt("r3", "expired");
        desk.accepted(sent, lease(true, true));
        assertEquals(List.of("r3"), ids(desk.batch().getAsJsonArray("receipts")));
        assertTrue(desk.batch().getAsJsonArray("events").isEmpty());
        desk.accepted(desk.batch(), json("{\"lease_ms\":20000,\"audit\":true,\"logs\":true,\"operators\":true}"));
        desk.player(new PlayerCommandPreprocessEvent(Bukkit.getPlayerExact("Bob"), "/spawn"));
        assertEquals(1, desk.batch().getAsJsonArray("events").size());
        desk.server(new ServerCommandEvent(Bukkit.getConsoleSender(), "list"));
        desk.accepted(json("{\"events\":[],\"lines\":[],\"receipts\":[],\"dropped\":0}"), lease(false, false));
        assertTrue(desk.batch().getAsJsonArray("events").isEmpty());
        assertFalse(desk.canDispatch());
    }

    @Test void remoteCommandsAreCheckedAndLogLinesRedacted() {
        assertTrue(CommandDesk.allowed("whitelist add Carol"));
        assertFalse(CommandDesk.allowed("login hunter2"));
        assertFalse(CommandDesk.allowed("/AuthMe:Register a b"));
        assertFalse(CommandDesk.allowed("say \u0007"));
        assertFalse(CommandDesk.allowed(" "));
        assertTrue(CommandDesk.expired(CommandDesk.dispatchDeadline(0)));
        assertFalse(CommandDesk.expired(CommandDesk.dispatchDeadline(5000)));
        assertEquals("Disk almost full", CommandDesk.redact("\u001B[33mDisk almost full\u001B[0m"));
        for (String secret : List.of("db password=x", "Bearer abc", "see https://x.org", "<Alice> hi", "Alice issued server command: /op"))
            assertEquals("[Sensitive or chat-like log line withheld]", CommandDesk.redact(secret));
    }

    @Test void playerDeskHandsOutOneBatchUntilItsOwnIdComesBack() throws Exception {
        PlayerWorkspace workspace = new PlayerWorkspace(plugin, false, true, false);
        JsonObject first = workspace.batch();
        assertEquals(first.get("batch_id"), workspace.batch().get("batch_id"));
        List<JsonObject> results = new CopyOnWriteArrayList<>();
        String jobs = ",\"diagnostics_lease_ms\":45000,\"flows\":[],\"jobs\":[{\"id\":\"11111111-2222-3333-4444-555555555551\",\"player\":\"Alice\",\"kind\":\"inventory\",\"remaining_ms\":5000},"
                + "{\"id\":\"11111111-2222-3333-4444-555555555552\",\"player\":\"Nobody\",\"kind\":\"probe\",\"remaining_ms\":5000},"
                + "{\"id\":\"11111111-2222-3333-4444-555555555553\",\"player\":\"Alice\",\"kind\":\"probe\",\"remaining_ms\":5000,\"permission\":\"bad node\"}]}";
        workspace.accepted(first, json("{\"batch_id\":\"other\"" + jobs), results::add);
        assertEquals(first.get("batch_id"), workspace.batch().get("batch_id"));
        workspace.accepted(first, json("{\"batch_id\":" + first.get("batch_id") + jobs), results::add);
        assertNotEquals(first.get("batch_id"), workspace.batch().get("batch_id"));
        for (int i = 0; i < 50 && results.size() < 3; i++) Thread.sleep(50);
        assertEquals(List.of("disabled", "error", "offline"), results.stream().map(result -> result.get("status").getAsString()).sorted().toList());
    }

    @Test void flowsAreRefusedWholeAndRespectCooldownsAndRegionEntry() {
        GameplayFlows flows = new GameplayFlows(plugin, true);
        World world = Bukkit.getWorlds().get(0);
        String title = "\"actions\":[{\"kind\":\"title\",\"text\":\"Hi {player}\",\"subtitle\":\"\",\"colour\":\"#ffffff\"}]";
        String join = "{\"id\":\"aaaaaaaaaaaaaaaaaaaaaaa1\",\"version\":1,\"remaining_ms\":45000,\"definition\":{\"trigger\":\"join\",\"bounds\":[],\"player\":\"\",\"cooldown_seconds\":30," + title + "}}";
        String region = "{\"id\":\"aaaaaaaaaaaaaaaaaaaaaaa2\",\"version\":1,\"remaining_ms\":45000,\"definition\":{\"trigger\":\"region_entry\",\"world\":\"" + world.getUID()
                + "\",\"bounds\":[0,0,0,10,100,10],\"player\":\"\",\"cooldown_seconds\":10," + title + "}}";
        String badCooldown = join.replace("aaaa1", "aaaa3").replace("\"cooldown_seconds\":30", "\"cooldown_seconds\":45");
        Player carol = new Player("Carol", false), dave = new Player("Dave", false);
        flows.accepted(new JsonArray(), JsonParser.parseString("[" + join + "," + badCooldown + "]").getAsJsonArray());
        flows.fire(carol, "join");
        assertNull(carol.title);
        flows.accepted(new JsonArray(), JsonParser.parseString("[" + join + "," + region + "]").getAsJsonArray());
        flows.fire(carol, "join");
        carol.title = null;
        flows.fire(carol, "join");
        assertNull(carol.title);
        flows.region(dave, new Location(world, 5, 5, 5));
        assertNull(dave.title);
        flows.region(dave, new Location(world, 20, 5, 5));
        flows.region(dave, new Location(world, 5, 5, 5));
        assertEquals("Hi Dave", dave.title);
        assertEquals(List.of(1, 1), flows.counts().asList().stream().map(count -> count.getAsJsonObject().get("count").getAsInt()).toList());
    }
}
