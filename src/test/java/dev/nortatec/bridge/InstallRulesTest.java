package dev.nortatec.bridge;

import static dev.nortatec.bridge.Harness.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.Version;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VoxelPanel;

/** The checks that plugin and mod installation rest on (jobs P9 and F3). */
class InstallRulesTest {
    @TempDir Path folder;

    /**
     * Returns a fixed identity and validates nothing, so the staging test sees only the size, hash
     * and target checks.
     */
    private static final JarTransfer.Inspector NAMED = new JarTransfer.Inspector() {
        public JarTransfer.Identity inspect(Path jar) { return new JarTransfer.Identity("Named", "1"); }
        public void validate(Path jar, JarTransfer.Identity identity, Path serverFolder) {}
    };

    /**
     * Stages the bytes into the temporary folder as an upload of version Version1 and returns the
     * name of the staged identity.
     */
    private String stage(byte[] bytes, String project, String hash, long size) throws Exception {
        return JarTransfer.stage(new ByteArrayInputStream(bytes), folder, "upload", project, "Version1", hash, size, NAMED, () -> true).name();
    }

    @Test void stagingChecksSizeHashAndAnExistingTarget() throws Exception {
        Path jar = jar(folder.resolve("a.jar"), "plugin.yml", "name: A\n"), other = jar(folder.resolve("b.jar"), "plugin.yml", "name: B\n");
        byte[] bytes = Files.readAllBytes(jar);
        String hash = JarTransfer.hash(jar);
        // A declared size one byte larger lets the whole stream through and fails the final
        // comparison. A declared size one byte smaller fails during the read, with its own
        // message.
        assertEquals("Checksum or size did not match the reviewed file", assertThrows(Exception.class, () -> stage(bytes, "Project1", hash, bytes.length + 1)).getMessage());
        assertEquals("Download exceeds reviewed size", assertThrows(Exception.class, () -> stage(bytes, "Project1", hash, bytes.length - 1)).getMessage());
        assertThrows(Exception.class, () -> stage(bytes, "Project1", "0".repeat(128), bytes.length));
        // Staging the same file twice succeeds, so a target that already holds identical content
        // is accepted.
        assertEquals("Named", stage(bytes, "Project1", hash, bytes.length));
        assertEquals("Named", stage(bytes, "Project1", hash, bytes.length));
        // Puts different bytes at the name that the Project2 stage would write, which must then be
        // refused.
        Files.copy(other, folder.resolve("NortaTec-upload-Project2-Version1.jar"));
        assertEquals("Destination exists with different content", assertThrows(Exception.class, () -> stage(bytes, "Project2", hash, bytes.length)).getMessage());
        // Four files remain: the two source jars, the Project1 result and the copied Project2
        // file, so the refused stages left nothing behind.
        try (var files = Files.list(folder)) { assertEquals(4, files.count()); }
    }

    @Test void modrinthDownloadsMustBeTheReviewedCdnFile() {
        assertEquals("cdn.modrinth.com", JarTransfer.checkedUri("https://cdn.modrinth.com/data/AAAA1111/versions/BBBB2222/tool.jar", "AAAA1111", "BBBB2222").getHost());
        // Each refused URL breaks one rule: plain HTTP, an explicit port, another host, a query, a
        // non-jar file, or a project id other than the reviewed one.
        for (String url : List.of("http://cdn.modrinth.com/data/AAAA1111/versions/BBBB2222/tool.jar", "https://cdn.modrinth.com:8443/data/AAAA1111/versions/BBBB2222/tool.jar",
                "https://evil.example/data/AAAA1111/versions/BBBB2222/tool.jar", "https://cdn.modrinth.com/data/AAAA1111/versions/BBBB2222/tool.jar?x=1",
                "https://cdn.modrinth.com/data/AAAA1111/versions/BBBB2222/tool.zip", "https://cdn.modrinth.com/data/CCCC3333/versions/BBBB2222/tool.jar")) {
            assertThrows(IllegalArgumentException.class, () -> JarTransfer.checkedUri(url, "AAAA1111", "BBBB2222"), url);
        }
        // Even an exact match is refused when the ids are this short.
        assertThrows(IllegalArgumentException.class, () -> JarTransfer.checkedUri("https://cdn.modrinth.com/data/AAAA/versions/BBBB2222/tool.jar", "AAAA", "BBBB2222"));
    }

    @Test void pluginInstallationChecksVersionLoaderFoliaDuplicatesAndDepends() throws Exception {
        try (VoxelPanel panel = new VoxelPanel(0, List.of("INSTALL-CODE-01"))) {
            HttpClient http = HttpClient.newHttpClient();
            String api = "http://127.0.0.1:" + panel.port();
            // Pairs over real HTTP to obtain the server_id and api_key that the download sends.
            JsonObject pair = JsonParser.parseString(http.send(HttpRequest.newBuilder(URI.create(api + "/agent/pair")).POST(HttpRequest.BodyPublishers.ofString("{\"pairing_code\":\"INSTALL-CODE-01\"}")).build(),
                    HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
            Path plugins = Files.createDirectories(folder.resolve("plugins"));
            jar(plugins.resolve("Existing.jar"), "plugin.yml", "name: Existing\nversion: 1\nmain: e.E\n");
            String[] results = new String[7];
            // The columns are the plugin.yml text, the job loader, the job game version, and
            // whether the server runs Folia; the server version is always 1.21.11, and the loaded
            // plugin set is Loaded.
            String[][] cases = {
                    { "name: Fresh\nversion: 1\nmain: f.F\ndepend: [Existing, loaded]\n", "paper", "1.21.11", "false" },
                    { "name: LOADED\nversion: 1\nmain: f.F\n", "paper", "1.21.11", "false" },
                    { "name: existing\nversion: 1\nmain: f.F\n", "paper", "1.21.11", "false" },
                    { "name: Needy\nversion: 1\nmain: f.F\ndepend: [Missing]\n", "paper", "1.21.11", "false" },
                    { "name: Plain\nversion: 1\nmain: f.F\n", "folia", "1.21.11", "true" },
                    { "name: Plain\nversion: 1\nmain: f.F\n", "paper", "1.21.10", "false" },
                    { "name: Plain\nversion: 1\nmain: f.F\n", "folia", "1.21.11", "false" } };
            for (int i = 0; i < cases.length; i++) {
                Path jar = jar(folder.resolve(i + ".jar"), "plugin.yml", cases[i][0]);
                JsonObject job = JsonParser.parseString(Harness.job(panel, "cccccccccccccccccccccc0" + i, "Project" + i, jar, JarTransfer.hash(jar), cases[i][1])).getAsJsonObject().getAsJsonObject("job");
                job.addProperty("game_version", cases[i][2]);
                // Names are compared without regard to case. Fresh's depend on loaded is met by
                // Loaded, while LOADED and existing clash with the loaded plugin and with
                // Existing.jar. A folia job on a non-Folia server, or a 1.21.10 job, counts as a
                // changed server.
                try { results[i] = PluginInstaller.download(http, job, api, pair.get("server_id").getAsString(), pair.get("api_key").getAsString(), plugins, Set.of("Loaded"),
                        Boolean.parseBoolean(cases[i][3]), "1.21.11", () -> true).name(); }
                catch (Exception refused) { results[i] = refused.getMessage(); }
            }
            assertEquals(List.of("Fresh", "Plugin already exists; update it manually while Minecraft is stopped", "Plugin already exists; update it manually while Minecraft is stopped",
                    "Required plugin is missing: Missing", "Plugin does not declare Folia support", "Server version or software changed", "Server version or software changed"), List.of(results));
            // The accepted case is written to the plugins folder under the upload naming pattern.
            assertTrue(Files.exists(plugins.resolve("NortaTec-upload-Project0-Version1.jar")));
        }
    }

    @Test void modInstallationChecksIdsEnvironmentDuplicatesDependsAndBreaks() throws Exception {
        Path mods = Files.createDirectories(folder.resolve("mods"));
        jar(mods.resolve("present.jar"), "fabric.mod.json", "{\"id\":\"presentmod\",\"version\":\"2.0.0\"}");
        // The inspector compares against the loaded mods in this map and, during validation,
        // against the jars in the mods folder, where presentmod 2.0.0 sits.
        JarTransfer.Inspector inspector = FabricInstaller.inspector(Map.of("minecraft", Version.parse("1.21.11"), "loadedmod", Version.parse("1.0.0")));
        // In order, the cases are: a malformed id, a client-only mod, the id of a loaded mod, the
        // id of a mod on disk, depends with no range met by 2.0.0, a depend on an absent mod, a
        // breaks range ~1.0 that matches loaded 1.0.0, and finemod, whose ^2.0, 1.21.x and >=2
        // ranges all fall the accepted way.
        String[] cases = {
                "{\"id\":\"Bad_Mod\",\"version\":\"1.0.0\"}",
                "{\"id\":\"clientmod\",\"version\":\"1.0.0\",\"environment\":\"client\"}",
                "{\"id\":\"loadedmod\",\"version\":\"1.0.1\"}",
                "{\"id\":\"presentmod\",\"version\":\"2.0.1\"}",
                "{\"id\":\"needymod\",\"version\":\"1.0.0\",\"depends\":{\"presentmod\":[\"<1.0\",\">=3.0\"]}}",
                "{\"id\":\"needymod\",\"version\":\"1.0.0\",\"depends\":{\"absentmod\":\"*\"}}",
                "{\"id\":\"rivalmod\",\"version\":\"1.0.0\",\"breaks\":{\"loadedmod\":\"~1.0\"}}",
                "{\"id\":\"finemod\",\"version\":\"1.0.0\",\"environment\":\"*\",\"depends\":{\"presentmod\":[\"<1.0\",\"^2.0\"],\"minecraft\":\"1.21.x\"},\"breaks\":{\"loadedmod\":\">=2\"}}" };
        String[] results = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            Path jar = jar(folder.resolve(i + ".jar"), "fabric.mod.json", cases[i]);
            // validate runs only after inspect has read the identity, and it receives the mods
            // folder so that it can look for duplicates and dependencies there.
            try { JarTransfer.Identity identity = inspector.inspect(jar); inspector.validate(jar, identity, mods); results[i] = identity.name(); }
            catch (Exception refused) { results[i] = refused.getMessage(); }
        }
        assertEquals(List.of("Invalid Fabric mod ID", "Client-only mods cannot be installed on this server", "Mod already exists; update it manually while Minecraft is stopped",
                "Mod already exists; update it manually while Minecraft is stopped", "Missing or incompatible dependency: presentmod", "Missing or incompatible dependency: absentmod",
                "Conflicting mod: loadedmod", "finemod"), List.of(results));
        JsonObject job = JsonParser.parseString("{\"loader\":\"paper\",\"game_version\":\"1.21.11\"}").getAsJsonObject();
        // A paper job reaches FabricInstaller with a null client and empty credentials, so the
        // loader check refuses it before any network use.
        assertEquals("Minecraft version or loader changed", assertThrows(Exception.class, () -> FabricInstaller.download(null, job, "", "", "", mods, Map.of(), "1.21.11", () -> true)).getMessage());
    }
}
