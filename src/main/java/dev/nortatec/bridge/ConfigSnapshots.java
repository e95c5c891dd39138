/*
 * Gathers plugin YAML files under a plugins root into rows of plugin, path and content, plus a
 * skipped count. Each folder, path, file size, encoding and content must pass name and content
 * filters and a caller predicate. collect() stops at 60 files, 2000 walked paths, 120000 bytes per
 * file and 900000 bytes of serialized rows. validYaml() separately parses text with SnakeYAML's
 * SafeConstructor and requires a mapping whose keys and strings pass the same filters.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

final class ConfigSnapshots {
    /**
     * Matched anywhere and without regard to case, so "authors.yml" also fails through "auth".
     */
    private static final Pattern PRIVATE = Pattern.compile("(?i)(password|passwd|secret|token|api.?key|private|credential|webhook|rcon|auth|database|connection|storage|redis|mysql|sqlite|discord|licen[cs]e|purchase|email|playerdata|userdata|users|logs|backup|cache)");
    /**
     * Flags URLs, jdbc prefixes, and the listed keys when followed by ':' or '=', on any line.
     */
    private static final Pattern CONTENT = Pattern.compile("(?im)(?:https?://|jdbc:|(?:password|passwd|secret|token|api[-_]?key|licen[cs]e|credential|host|ip|authorization)\\s*[:=])");
    static boolean safeName(String value) { return !PRIVATE.matcher(value).find(); }
    static boolean safeText(String value) { return !CONTENT.matcher(value).find() && value.indexOf(0) < 0; }

    /**
     * Any parse failure or limit breach is caught and returns false.
     */
    static boolean validYaml(String value) {
        try {
            LoaderOptions options = new LoaderOptions();
            options.setAllowDuplicateKeys(false);
            options.setMaxAliasesForCollections(0);
            options.setCodePointLimit(120_000);
            options.setNestingDepthLimit(30);
            Object data = new Yaml(new SafeConstructor(options)).load(value);
            return data instanceof Map<?, ?> && safeValue(data, 0, new int[] { 0 });
        } catch (Exception ignored) { return false; }
    }
    /**
     * count is shared across the recursion and counts every node, so more than 10000 nodes fails
     * however they are nested. Non-string keys fail, and so do other scalar types such as dates.
     */
    private static boolean safeValue(Object value, int depth, int[] count) {
        if (depth > 30 || ++count[0] > 10_000) return false;
        if (value instanceof Map<?, ?> values) {
            for (var entry : values.entrySet()) if (!(entry.getKey() instanceof String key) || !safeName(key) || !safeValue(entry.getValue(), depth + 1, count)) return false;
            return true;
        }
        if (value instanceof List<?> values) {
            for (Object entry : values) if (!safeValue(entry, depth + 1, count)) return false;
            return true;
        }
        return value == null || value instanceof Boolean || value instanceof Number || value instanceof String text && safeText(text);
    }

    /**
     * Both paths should be absolute and normalized. Walks from root down, one component at a time,
     * and refuses a link at any level, including root.
     */
    static boolean noLinks(Path root, Path path) {
        if (!path.startsWith(root) || Files.isSymbolicLink(root)) return false;
        Path current = root;
        for (Path part : root.relativize(path)) { current = current.resolve(part); if (Files.isSymbolicLink(current)) return false; }
        return true;
    }

    static JsonObject collect(Path pluginsRoot, Map<String, Path> folders, Predicate<String> include) {
        Path root = pluginsRoot.toAbsolutePath().normalize(); JsonArray result = new JsonArray(); int skipped = 0, visited = 0, bytes = 0;
        for (var item : folders.entrySet()) {
            Path directory = item.getValue().toAbsolutePath().normalize();
            // Skips the bridge's own folder and any failing folder without adding to skipped.
            if (item.getKey().equalsIgnoreCase("VoxelBridge") || !safeName(item.getKey()) || !noLinks(root, directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) continue;
            try (Stream<Path> walk = Files.walk(directory, 5)) {
                for (Path path : (Iterable<Path>) walk::iterator) {
                    // visited counts across all plugins. Past 2000 the current walk ends, and the
                    // check after it ends the outer loop.
                    if (++visited > 2000) { skipped++; break; }
                    String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                    if (!name.endsWith(".yml") && !name.endsWith(".yaml")) continue;
                    // Past 60 results, later YAML files only add to skipped while the walk goes
                    // on.
                    if (result.size() >= 60) { skipped++; continue; }
                    String relative = root.relativize(path).toString().replace('\\', '/');
                    if (!safeName(relative) || !noLinks(root, path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 120_000) { skipped++; continue; }
                    // Reading one byte past the limit catches a file that grew after the size
                    // check.
                    byte[] raw; try (var input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) { raw = input.readNBytes(120_001); }
                    if (raw.length > 120_000) { skipped++; continue; }
                    // The strict decoder throws on invalid UTF-8. The catch then ends this
                    // folder's walk and counts one skip.
                    String content = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(raw)).toString();
                    if (!safeText(content) || !include.test(content)) { skipped++; continue; }
                    JsonObject row = new JsonObject(); row.addProperty("plugin", item.getKey()); row.addProperty("path", "plugins/" + relative); row.addProperty("content", content);
                    // Size is counted as serialized JSON, so a large row is skipped but smaller
                    // later rows may still fit.
                    int size = row.toString().getBytes(StandardCharsets.UTF_8).length; if (bytes + size > 900_000) { skipped++; continue; } result.add(row); bytes += size;
                }
            } catch (Exception ignored) { skipped++; }
            if (visited > 2000) break;
        }
        JsonObject object = new JsonObject(); object.add("configs", result); object.addProperty("skipped", skipped); return object;
    }
}
