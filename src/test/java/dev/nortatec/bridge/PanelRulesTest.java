/*
 * Checks the rules that additional dashboard connections and config sync rest on, with no
 * dashboard running. AdditionalPanels is loaded through PaperHost from a connections.yml that the
 * test rewrites case by case. PanelSession is ticked by hand against a scripted transport that
 * records every requested path. PanelPermissions, ConfigSnapshots and ConfigSyncPolicy are called
 * directly as static rules. Tests share only the helpers, and each test gets its own temp folder.
 */
package dev.nortatec.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PaperHost;

/** The rules that additional dashboards (job P16) and config sync (job P10) rest on. */
class PanelRulesTest {
    /**
     * Empty plugin class that the generated plugin.yml names as main, so PaperHost.load has a
     * class to instantiate and a data folder to hand out.
     */
    public static final class Host extends JavaPlugin {}

    /**
     * An instance field, so JUnit gives every test method its own empty directory rather than one
     * shared across the class.
     */
    @TempDir Path folder;

    /**
     * An api key of 43 characters for sessions that start already paired. The malformed-pairing
     * test shows a short key is never saved, and PaperBridgeTest expects keys saved after pairing
     * to have this same length.
     */
    private static final String KEY = "k".repeat(43);

    /**
     * Parses the text and demands a JSON object; Gson throws if the text is malformed or holds an
     * array or a primitive instead.
     */
    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    private static String entry(String id, String url, String access, String extra) {
        // Builds one YAML list item of connections.yml. The continuation lines carry two spaces so
        // they belong to the item, and extra must keep that indent and end in a newline. The
        // pairing code comes from the upper-cased id, so id two yields CODE-FOR-TWO-0, and the
        // empty server-id and api-key leave every entry unpaired.
        return "- id: " + id + "\n  label: Panel " + id + "\n  enabled: true\n  panel-url: " + url + "\n  access: " + access
                + "\n  pairing-code: CODE-FOR-" + id.toUpperCase() + "-0\n  server-id: ''\n  api-key: ''\n" + extra;
    }

    @Test void connectionsFileStartsNothingUnlessEveryEntryIsValid() throws Exception {
        PaperHost.start(false);
        // The finally block stops the host even when an assertion fails, so the static host is not
        // left running for other tests.
        try {
            Path yml = Files.writeString(folder.resolve("plugin.yml"), "name: Host\nversion: 1\nmain: " + Host.class.getName() + "\n");
            JavaPlugin plugin = PaperHost.load(folder, yml.toUri().toURL(), Host.class.getClassLoader());
            Path file = Files.createDirectories(plugin.getDataFolder().toPath()).resolve("connections.yml");
            // The primary URL goes to AdditionalPanels so that it can be compared with entries:
            // the case below that repeats it in another spelling starts nothing.
            String one = entry("one", "http://127.0.0.1:9001", "moderate", ""), primary = "https://panel.example";
            // Each file maps to the number of sessions it should start. Only the single plain
            // entry starts one. The others start none because of four entries, an unknown key, a
            // repeated id, a second origin that differs only by a trailing slash, the primary URL
            // in another case with its default port, an unknown access level, or plain HTTP to a
            // non-loopback host. One bad entry therefore empties the whole file. Map.of throws on
            // duplicate keys, so every case text must differ.
            Map<String, Integer> files = Map.of(
                    "panels:\n" + one, 1,
                    "panels:\n" + one + entry("two", "http://127.0.0.1:9002", "observe", "") + entry("three", "http://127.0.0.1:9003", "control", "") + entry("four", "http://127.0.0.1:9004", "control", ""), 0,
                    "panels:\n" + entry("one", "http://127.0.0.1:9001", "moderate", "  colour: red\n"), 0,
                    "panels:\n" + one + entry("one", "http://127.0.0.1:9002", "moderate", ""), 0,
                    "panels:\n" + one + entry("two", "http://127.0.0.1:9001/", "moderate", ""), 0,
                    "panels:\n" + entry("one", "https://PANEL.example:443/", "moderate", ""), 0,
                    "panels:\n" + entry("one", "http://127.0.0.1:9001", "admin", ""), 0,
                    "panels:\n" + entry("one", "http://example.org:9001", "moderate", ""), 0);
            // The iteration order of Map.of is unspecified, which does no harm because each case
            // overwrites the file before a fresh AdditionalPanels reads it.
            for (Map.Entry<String, Integer> content : files.entrySet()) {
                Files.writeString(file, content.getKey());
                // Try-with-resources closes each instance before the next case. The empty
                // JsonObject supplier and the no-op dispatcher are enough because only the session
                // count is checked.
                try (AdditionalPanels panels = new AdditionalPanels(plugin, primary, JsonObject::new, (action, completion) -> {})) {
                    // The file text doubles as the failure message, so a failing case names
                    // itself.
                    assertEquals((int) content.getValue(), panels.count(), content.getKey());
                }
            }
        } finally { PaperHost.stop(); }
    }

    /** A session against a scripted dashboard: each path answers with the given JSON, or a status. */
    private static PanelSession session(String access, Map<String, Object> answers, List<String> calls, List<JsonObject> dispatched) {
        // Records each requested path, then answers from the map. Unlisted paths get the current
        // protocol for the policy check and an empty action list for everything else. An Integer
        // answer is thrown as PanelTransport.Problem carrying that status instead of returning a
        // body.
        PanelSession.Transport network = (method, path, body, sid, key) -> {
            calls.add(path);
            Object answer = answers.getOrDefault(path, path.equals("/agent/connection-policy") ? "{\"protocol\":\"multi-panel-v1\"}" : "{\"actions\":[]}");
            if (answer instanceof Integer status) throw new PanelTransport.Problem(status);
            return json((String) answer);
        };
        // The session starts already paired, with an empty pairing code, a fixed server id and
        // KEY. The save callback reports success and the server info is fixed. Dispatched actions
        // are collected without their completion ever being called, and notices are dropped.
        return new PanelSession(access, "Label", "", "server-0123456789", KEY, network, (sid, key) -> true,
                () -> json("{\"version\":\"1.21.11\",\"software\":\"Paper\"}"), (action, completion) -> dispatched.add(action), notice -> {});
    }

    @Test void sessionsPauseOnRefusalsAndKeepToTheirAccess() {
        List<String> calls = new CopyOnWriteArrayList<>();
        List<JsonObject> dispatched = new CopyOnWriteArrayList<>();
        // A 401 on the heartbeat must pause the session. The second tick then makes no request, so
        // exactly the policy call and one heartbeat are recorded.
        PanelSession refused = session("control", Map.of("/agent/heartbeat", 401), calls, dispatched);
        refused.tick();
        refused.tick();
        assertTrue(refused.paused());
        assertEquals("paused", refused.status().get("state").getAsString());
        assertEquals(List.of("/agent/connection-policy", "/agent/heartbeat"), calls);
        calls.clear();
        // An older protocol in the policy answer pauses the session after a single tick.
        PanelSession outdated = session("control", Map.of("/agent/connection-policy", "{\"protocol\":\"multi-panel-v0\"}"), calls, dispatched);
        outdated.tick();
        assertTrue(outdated.paused());
        calls.clear();
        // Observe access only sends heartbeats: two ticks fetch the policy once and the heartbeat
        // twice, and never poll for actions.
        PanelSession observer = session("observe", Map.of(), calls, dispatched);
        observer.tick();
        observer.tick();
        assertEquals(List.of("/agent/connection-policy", "/agent/heartbeat", "/agent/heartbeat"), calls);
        // The expiry is in epoch seconds and lies one minute ahead; the payloads below use it.
        long expires = System.currentTimeMillis() / 1000 + 60;
        String say = "{\"id\":1,\"type\":\"say\",\"payload\":{\"message\":\"hi\",\"expires\":" + expires + "}}";
        // Eleven copies of one say action in a single poll: none is dispatched, and the session
        // keeps running instead of pausing.
        PanelSession flooded = session("control", Map.of("/agent/poll", "{\"actions\":[" + String.join(",", java.util.Collections.nCopies(11, say)) + "]}"), calls, dispatched);
        flooded.tick();
        assertTrue(dispatched.isEmpty());
        assertFalse(flooded.paused());
        // Three actions. The first is the one above. The second has id 2 and an expiry 100 seconds
        // later. The third has id 3 and type time. Exactly one of them is expected to be
        // dispatched.
        PanelSession moderate = session("moderate", Map.of("/agent/poll", "{\"actions\":[" + say + ","
                + say.replace(String.valueOf(expires), String.valueOf(expires + 100)).replace("\"id\":1", "\"id\":2") + ","
                + say.replace("say", "time").replace("\"id\":1", "\"id\":3") + "]}"), calls, dispatched);
        moderate.tick();
        assertEquals(1, dispatched.size());
        calls.clear();
        // The dispatcher never calls completion, so the two /agent/complete calls on this tick
        // must belong to the two actions that were not dispatched. Clearing calls beforehand drops
        // whatever the first tick sent.
        moderate.tick();
        assertEquals(2, calls.stream().filter("/agent/complete"::equals).count());
    }

    /**
     * Every pairing answer carries a short api_key, so across both ticks the save callback must
     * never be reached.
     */
    @Test void malformedPairingAnswersAreNeverSaved() {
        List<String> saved = new CopyOnWriteArrayList<>();
        PanelSession pairing = new PanelSession("control", "Label", "CODE-FOR-ONE-0", "", "", (method, path, body, sid, key) -> json("{\"server_id\":\"server-0123456789\",\"api_key\":\"short\"}"),
                (sid, key) -> saved.add(sid), () -> json("{\"version\":\"1.21.11\"}"), (action, completion) -> {}, notice -> {});
        pairing.tick();
        pairing.tick();
        assertTrue(saved.isEmpty());
    }

    @Test void originsAllowHttpsAndLoopbackHttpWithAPortOnly() {
        // Origins are normalised: the host is lower-cased, and the default HTTPS port and the
        // trailing slash are dropped.
        assertEquals("https://panel.example", PanelPermissions.origin("https://PANEL.example:443/"));
        assertEquals("http://localhost:8080", PanelPermissions.origin("http://localhost:8080"));
        // The refused forms, in order: plain HTTP to a non-loopback host, loopback HTTP without a
        // port, user info, a path, a query, another scheme, port zero and a non-URL.
        for (String bad : List.of("http://panel.example:8080", "http://127.0.0.1", "https://user@panel.example", "https://panel.example/agent", "https://panel.example?x=1",
                "ftp://panel.example", "https://panel.example:0", "not a url"))
            assertThrows(IllegalArgumentException.class, () -> PanelPermissions.origin(bad), bad);
        // Moderate access covers kick but not gamemode, and observe access does not even cover
        // say.
        assertTrue(PanelPermissions.permits("moderate", "kick") && !PanelPermissions.permits("moderate", "gamemode") && !PanelPermissions.permits("observe", "say"));
        // An unknown access level throws instead of answering false.
        assertThrows(IllegalArgumentException.class, () -> PanelPermissions.permits("owner", "say"));
    }

    @Test void configSnapshotsSkipPrivateNamesContentInvalidYamlAndFilesPastTheCap() throws Exception {
        // Shop's config.yml is the only file expected in the snapshot. The other files vary the
        // file name, a key in the content, the YAML validity, the top-level shape or the
        // extension, and one more plugin folder is added. Five of these candidates must be counted
        // as skipped.
        Path shop = Files.createDirectories(folder.resolve("Shop")), chatty = Files.createDirectories(folder.resolve("Chatty")), discord = Files.createDirectories(folder.resolve("DiscordLink"));
        Files.writeString(shop.resolve("config.yml"), "prices:\n  apple: 3\n");
        Files.writeString(shop.resolve("passwords.yml"), "a: 1\n");
        Files.writeString(shop.resolve("messages.yml"), "api_key: abc\n");
        Files.writeString(shop.resolve("nested.yml"), "settings:\n  auth-mode: off\n");
        Files.writeString(shop.resolve("broken.yml"), "a: [1\n");
        Files.writeString(shop.resolve("list.yml"), "- a\n- b\n");
        Files.writeString(shop.resolve("notes.txt"), "plain\n");
        Files.writeString(discord.resolve("config.yml"), "a: 1\n");
        // Sixty-one small files in one folder, of which exactly one is expected to be skipped, so
        // the cap admits sixty of them.
        for (int i = 0; i < 61; i++) Files.writeString(chatty.resolve("c" + i + ".yml"), "n: " + i + "\n");
        JsonObject snapshot = ConfigSnapshots.collect(folder, new java.util.LinkedHashMap<>(Map.of("Shop", shop, "DiscordLink", discord)), ConfigSnapshots::validYaml);
        // Paths are JSON strings, so the list prints them quoted. The path reads plugins/Shop even
        // though Shop lies directly under the temp root.
        assertEquals("[\"plugins/Shop/config.yml\"]", snapshot.getAsJsonArray("configs").asList().stream().map(row -> row.getAsJsonObject().get("path")).toList().toString());
        assertEquals(5, snapshot.get("skipped").getAsInt());
        assertEquals(1, ConfigSnapshots.collect(folder, Map.of("Chatty", chatty), ConfigSnapshots::validYaml).get("skipped").getAsInt());
    }

    @Test void configSyncPolicyFollowsTheKeyThenTheDashboard() {
        // With mode's first flag false, the result is dashboard mode. There a null dashboard
        // answer does not permit sync, and only an explicit true does. With the first flag true,
        // the second flag decides: sync is allowed with no dashboard answer, or refused despite a
        // dashboard true.
        assertEquals("dashboard", ConfigSyncPolicy.mode(false, true));
        assertFalse(ConfigSyncPolicy.allowed("dashboard", null));
        assertTrue(ConfigSyncPolicy.allowed("dashboard", true));
        assertTrue(ConfigSyncPolicy.allowed(ConfigSyncPolicy.mode(true, true), null));
        assertFalse(ConfigSyncPolicy.allowed("local", false));
        assertFalse(ConfigSyncPolicy.allowed(ConfigSyncPolicy.mode(true, false), true));
    }
}
