/*
 * Starts the bridge under PaperHost from scratch in each test. The tests cover refused panel URLs,
 * retries during pairing and the heartbeat, and the heartbeat sent on Folia. Each test stops the
 * host itself before the next start.
 */
package dev.nortatec.bridge;

import static dev.nortatec.bridge.Harness.await;
import static dev.nortatec.bridge.Harness.count;
import static dev.nortatec.bridge.Harness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PaperHost;
import standin.VoxelPanel;

/** Job P1, and the rules that enabling, pairing and the heartbeat rest on. */
class PaperStartTest {
    @TempDir Path folder;

    @Test void firstStartWritesConfigAndRefusesPlainHttpUrls() throws Exception {
        // Messages are collected across all three starts, and together the starts must log the
        // HTTPS warning three times.
        List<String> messages = Harness.messages("VoxelBridge");
        for (String url : List.of("", "http://example.org:8080", "http://127.0.0.1")) {
            // A null config supplies no panel URL, so the plugin writes its default config and
            // still stays disabled.
            JavaPlugin plugin = Harness.start(folder, null, false, url.isEmpty() ? null : "panel-url: " + url + "\n");
            assertFalse(plugin.isEnabled(), url);
            PaperHost.stop();
            if (url.isEmpty()) assertTrue(Files.readString(folder.resolve("plugins/VoxelBridge/config.yml")).contains("allow-command-desk: true"));
        }
        assertEquals(3, messages.stream().filter(message -> message.startsWith("Use HTTPS for the panel URL")).count());
    }

    @Test void pairingRetriesAfterAnAnswerWithoutFieldsAndTheHeartbeatRecoversFrom500() throws Exception {
        try (VoxelPanel panel = new VoxelPanel(0, List.of("RETRY-CODE-0001"))) {
            // The first pair answer lacks api_key and the first heartbeat gets a 500. The bridge
            // must retry both, so each path is hit twice before polling starts.
            Harness.queue(panel, "/agent/pair", "{\"server_id\":\"only-half\"}");
            panel.queue("/agent/heartbeat", 500, new JsonObject());
            JavaPlugin plugin = Harness.start(folder, null, false, Harness.config(panel, "RETRY-CODE-0001", ""));
            await(panel, "/agent/poll", 0, body -> true);
            assertEquals(2, count(panel, "/agent/pair"));
            assertEquals(2, count(panel, "/agent/heartbeat"));
            assertEquals(24, plugin.getConfig().getString("server-id", "").length());
            PaperHost.stop();
        }
    }

    @Test void foliaAdvertisesNoPaperOnlyCapabilities() throws Exception {
        try (VoxelPanel panel = new VoxelPanel(0, List.of("FOLIA-CODE-0001"))) {
            Harness.start(folder, null, true, Harness.config(panel, "FOLIA-CODE-0001", ""));
            JsonObject beat = await(panel, "/agent/heartbeat", 0, body -> body.get("version").getAsString().equals("1.21.11"));
            // The host stops before the assertions, so a failing one cannot leave it running. On
            // Folia the tps is null and the command desk and Paper-only capabilities are absent,
            // while screen announcements remain.
            PaperHost.stop();
            assertEquals("Folia", beat.get("software").getAsString());
            assertTrue(beat.get("tps").isJsonNull());
            assertFalse(beat.get("command_desk_available").getAsBoolean());
            assertTrue(has(beat.getAsJsonArray("capabilities"), "screen-announcements-v1"));
            assertFalse(has(beat.getAsJsonArray("capabilities"), "server-controls-v3") || has(beat.getAsJsonArray("capabilities"), "command-desk-v1"));
            assertEquals("unsupported", beat.getAsJsonObject("health").get("world_scope").getAsString());
        }
    }
}
