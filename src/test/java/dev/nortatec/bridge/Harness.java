package dev.nortatec.bridge;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

import standin.PaperHost;
import standin.VoxelPanel;

/** Starts VoxelBridge the way the Paper stand-in does, and waits for what the panel stand-in receives. */
final class Harness {
    static String config(VoxelPanel panel, String code, String extra) {
        return "panel-url: http://127.0.0.1:" + panel.port() + "\npairing-code: " + code + "\nserver-id: ''\napi-key: ''\n" + extra;
    }

    /** Starts a Paper server (a Folia one when folia is set) with VoxelBridge, after any other plugin named by its plugin.yml. */
    static JavaPlugin start(Path folder, Path otherPlugin, boolean folia, String config) throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/VoxelBridge"));
        if (config != null) Files.writeString(data.resolve("config.yml"), config);
        PaperHost.start(folia);
        if (otherPlugin != null) PaperHost.load(folder.resolve("plugins"), otherPlugin.toUri().toURL(), Harness.class.getClassLoader());
        JavaPlugin plugin = PaperHost.load(folder.resolve("plugins"), VoxelBridge.class.getResource("/plugin.yml"), VoxelBridge.class.getClassLoader());
        PaperHost.enableAll();
        return plugin;
    }

    /** The first request on a path, from the index-th on, that passes the test; waits up to 40 s. */
    static JsonObject await(VoxelPanel panel, String path, int from, Predicate<JsonObject> test) throws InterruptedException {
        for (long end = System.nanoTime() + 40_000_000_000L; System.nanoTime() < end; Thread.sleep(100)) {
            List<JsonObject> requests = panel.requests(path);
            for (int i = from; i < requests.size(); i++) if (test.test(requests.get(i))) return requests.get(i);
        }
        return fail("No matching request on " + path);
    }

    /** Waits for the request on a path, from the index-th on, that takes a queued answer, and for the plugin to take that answer in. */
    static void taken(VoxelPanel panel, String path, int from) throws InterruptedException {
        await(panel, path, from, body -> true);
        Thread.sleep(500);
    }

    static JsonObject completion(VoxelPanel panel, int id) throws InterruptedException {
        return await(panel, "/agent/complete", 0, body -> body.get("id").getAsInt() == id);
    }

    /** Loggers with a test's handler, held so that they are not collected and made anew without it. */
    private static final List<Logger> WATCHED = new CopyOnWriteArrayList<>();

    /** Every message that a logger receives from now on. */
    static List<String> messages(String name) {
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(name);
        WATCHED.add(logger);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { messages.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        return messages;
    }

    static int count(VoxelPanel panel, String path) { return panel.requests(path).size(); }

    static void queue(VoxelPanel panel, String path, String answer) { panel.queue(path, 200, JsonParser.parseString(answer).getAsJsonObject()); }

    static void actions(VoxelPanel panel, String... actions) { queue(panel, "/agent/poll", "{\"actions\":[" + String.join(",", actions) + "]}"); }

    static String action(int id, String type, String payload) { return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"payload\":" + payload + "}"; }

    static long soon() { return System.currentTimeMillis() / 1000 + 60; }

    static boolean has(JsonArray array, String value) { return array.contains(JsonParser.parseString("\"" + value + "\"")); }

    static Path jar(Path file, String entry, String content) throws Exception {
        try (OutputStream output = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(output)) {
            jar.putNextEntry(new JarEntry(entry));
            jar.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** An upload job for a jar stored at the panel, with the given hash. */
    static String job(VoxelPanel panel, String id, String project, Path jar, String hash, String loader) throws Exception {
        panel.storeJar(id, Files.readAllBytes(jar));
        return "{\"job\":{\"id\":\"" + id + "\",\"source\":\"upload\",\"project_id\":\"" + project + "\",\"version_id\":\"Version1\",\"sha512\":\"" + hash
                + "\",\"size\":" + Files.size(jar) + ",\"loader\":\"" + loader + "\",\"game_version\":\"1.21.11\"}}";
    }
}
