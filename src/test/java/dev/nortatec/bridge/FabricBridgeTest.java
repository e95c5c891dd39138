package dev.nortatec.bridge;

import static dev.nortatec.bridge.Harness.await;
import static dev.nortatec.bridge.Harness.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.FabricHost;
import standin.VoxelPanel;

/** Jobs F1 to F3: FabricBridge started by the Fabric loader stand-in, against the panel stand-in. */
class FabricBridgeTest {
    @TempDir Path game;

    @Test void firstStartWritesTheTemplateAndABadUrlKeepsTheConnectorOff() throws Exception {
        // The handler is attached before the host starts so that the disabled-connector warning is
        // captured; the last message is the one checked.
        List<String> warnings = Harness.messages("VoxelBridge-Fabric");
        FabricHost.start(game, FabricBridgeTest.class.getClassLoader());
        Path file = game.resolve("config/nortatec.properties");
        assertTrue(Files.readString(file).contains("allow-mod-installation=false"));
        // Properties syntax escapes each colon with a backslash.
        Files.writeString(file, "panel-url=http\\://example.org\\:8080\npairing-code=SOME-CODE\n");
        FabricHost.start(game, FabricBridgeTest.class.getClassLoader());
        assertTrue(warnings.get(warnings.size() - 1).startsWith("NortaTec connector is disabled: Use the HTTPS dashboard origin"), warnings.toString());
    }

    @Test void pairsSendsHeartbeatsAndInstallsOnlyModsWhoseDependsAreMet() throws Exception {
        try (VoxelPanel panel = new VoxelPanel(0, List.of("FABRIC-CODE-01"))) {
            jar(Files.createDirectories(game.resolve("mods")).resolve("present.jar"), "fabric.mod.json", "{\"id\":\"presentmod\",\"version\":\"1.2.0\"}");
            Files.createDirectories(game.resolve("config"));
            Files.writeString(game.resolve("config/nortatec.properties"), "panel-url=http\\://127.0.0.1\\:" + panel.port() + "\npairing-code=FABRIC-CODE-01\nallow-mod-installation=true\n");
            // A depends value given as an array is met when any one range matches: presentmod
            // 1.2.0 fails <1.0 but meets >=1.2.
            Path good = jar(game.resolve("good.jar"), "fabric.mod.json", "{\"id\":\"goodmod\",\"version\":\"2.0.0\",\"depends\":{\"minecraft\":\">=1.21 <1.22\",\"presentmod\":[\"<1.0\",\">=1.2\"],\"java\":\">=21\"}}");
            Path lonely = jar(game.resolve("lonely.jar"), "fabric.mod.json", "{\"id\":\"lonelymod\",\"version\":\"1.0.0\",\"depends\":{\"absentmod\":\"*\"}}");
            Harness.queue(panel, "/agent/plugin-jobs/poll", Harness.job(panel, "bbbbbbbbbbbbbbbbbbbbbbb1", "GoodMod1", good, JarTransfer.hash(good), "fabric"));
            Harness.queue(panel, "/agent/plugin-jobs/poll", Harness.job(panel, "bbbbbbbbbbbbbbbbbbbbbbb2", "Lonely01", lonely, JarTransfer.hash(lonely), "fabric"));
            FabricHost.start(game, FabricBridgeTest.class.getClassLoader());
            JsonObject beat = await(panel, "/agent/heartbeat", 0, body -> true);
            // The heartbeat lists minecraft first, then the bridge, then presentmod as read from
            // the mods folder.
            assertEquals("[{\"name\":\"minecraft\",\"version\":\"1.21.11\"},{\"name\":\"fabricbridge\",\"version\":\"0.3.5\"},{\"name\":\"presentmod\",\"version\":\"1.2.0\"}]", beat.getAsJsonArray("plugins").toString());
            Properties saved = new Properties();
            try (var reader = Files.newBufferedReader(game.resolve("config/nortatec.properties"))) { saved.load(reader); }
            // Pairing stores a 43-character api-key and empties pairing-code in the same file.
            assertEquals(43, saved.getProperty("api-key").length());
            assertEquals("", saved.getProperty("pairing-code"));
            // Completions are matched by id suffix, so the check does not depend on the order in
            // which the two jobs finish.
            JsonObject installed = await(panel, "/agent/plugin-jobs/complete", 0, body -> body.get("id").getAsString().endsWith("1"));
            assertTrue(installed.get("ok").getAsBoolean(), installed.toString());
            // The installed mod is named from the job's source, project and version fields.
            assertTrue(Files.exists(game.resolve("mods/NortaTec-upload-GoodMod1-Version1.jar")));
            JsonObject refused = await(panel, "/agent/plugin-jobs/complete", 0, body -> body.get("id").getAsString().endsWith("2"));
            assertFalse(refused.get("ok").getAsBoolean());
            assertEquals("Missing or incompatible dependency: absentmod", refused.get("message").getAsString());
        }
    }
}
