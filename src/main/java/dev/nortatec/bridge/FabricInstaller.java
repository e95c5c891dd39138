/*
 * Checks a Fabric mod JAR delivered by a panel job before it is added to the mods directory.
 * `download` rejects jobs whose loader or game version no longer matches, then passes the transfer
 * to `JarTransfer.download` together with an inspector built over the server's loaded mods. The
 * inspector reads `fabric.mod.json` to get the mod's ID and version and rejects client-only mods.
 * It then scans the existing JARs, rejects duplicate IDs, and checks the `depends` and `breaks`
 * declarations against the known versions.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class FabricInstaller {
    /**
     * The descriptor is decoded as UTF-8 and must be a JSON object; anything else throws.
     */
    private static JsonObject metadata(Path jar) throws Exception {
        var bytes = JarTransfer.metadata(jar, "fabric.mod.json");
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * An array means any alternative may match; for example `["1.0", ">=2.0"]` against 2.1 fails
     * the first and passes the second, so it returns true. Objects, numbers and other non-string
     * forms throw instead of being skipped, so the job fails.
     */
    private static boolean matches(JsonElement declaration, Version existing) throws Exception {
        if (declaration.isJsonArray()) { for (var alternative : declaration.getAsJsonArray()) if (matches(alternative, existing)) return true; return false; }
        if (!declaration.isJsonPrimitive() || !declaration.getAsJsonPrimitive().isString()) throw new IOException("Unsupported dependency declaration; use manual installation");
        return VersionPredicate.parse(declaration.getAsString()).test(existing);
    }

    public static JarTransfer.Inspector inspector(Map<String, Version> loaded) {
        return new JarTransfer.Inspector() {
            @Override public JarTransfer.Identity inspect(Path jar) throws Exception {
                var descriptor=metadata(jar); var name=descriptor.get("id").getAsString(); var version=descriptor.get("version").getAsString();
                // The ID must start with a lowercase letter followed by 1 to 63 lowercase letters,
                // digits, `_` or `-`, so a one-letter ID like "a" is rejected. Only an
                // `environment` of exactly "client" is refused; a missing value, "*" and "server"
                // pass.
                if (!name.matches("[a-z][a-z0-9_-]{1,63}")) throw new IOException("Invalid Fabric mod ID"); if (descriptor.has("environment") && "client".equals(descriptor.get("environment").getAsString())) throw new IOException("Client-only mods cannot be installed on this server"); return new JarTransfer.Identity(name, version);
            }
            @Override public void validate(Path jar, JarTransfer.Identity identity, Path modsDirectory) throws Exception {
                // Copying `loaded` keeps the on-disk entries out of the shared map, and
                // `putIfAbsent` lets versions from loaded mods win over JARs with the same ID.
                var known = new HashMap<>(loaded); var installed = new HashSet<String>();
                // A single symbolic link or unreadable JAR in the directory aborts the whole
                // install rather than being ignored.
                try (var stream = Files.newDirectoryStream(modsDirectory, "*.jar")) { for (var entry : stream) { if (Files.isSymbolicLink(entry)) throw new IOException("Manual review needed for a symbolic mod JAR"); JsonObject existing; try { existing = metadata(entry); } catch (Exception ignored) { throw new IOException("An existing JAR is not an identifiable Fabric mod"); } var existingId = existing.get("id").getAsString(); installed.add(existingId); known.putIfAbsent(existingId, Version.parse(existing.get("version").getAsString())); } }
                // Existing mods are never replaced, whether they are loaded now or only present on
                // disk.
                if (loaded.containsKey(identity.name()) || installed.contains(identity.name())) throw new IOException("Mod already exists; update it manually while Minecraft is stopped");
                var descriptor = metadata(jar);
                // Every `depends` entry must name a known ID whose version matches; "minecraft"
                // and "java" resolve through `loaded`.
                if (descriptor.has("depends")) for (var dependency : descriptor.getAsJsonObject("depends").entrySet()) { var version = known.get(dependency.getKey()); if (version == null || !matches(dependency.getValue(), version)) throw new IOException("Missing or incompatible dependency: " + dependency.getKey()); }
                // A `breaks` entry fails the install only when that mod is present and its version
                // matches.
                if (descriptor.has("breaks")) for (var conflict : descriptor.getAsJsonObject("breaks").entrySet()) { var version = known.get(conflict.getKey()); if (version != null && matches(conflict.getValue(), version)) throw new IOException("Conflicting mod: " + conflict.getKey()); }
            }
        };
    }

    /**
     * The loader must be "fabric" and the job's game version must equal the running version string
     * exactly.
     */
    public static JarTransfer.Identity download(HttpClient http, JsonObject job, String endpoint, String server, String secret, Path directory, Map<String, Version> loaded, String currentMinecraft, BooleanSupplier active) throws Exception {
        if (!"fabric".equals(job.get("loader").getAsString()) || !currentMinecraft.equals(job.get("game_version").getAsString())) throw new IOException("Minecraft version or loader changed");
        return JarTransfer.download(http,job,endpoint,server,secret,directory,inspector(loaded),active);
    }
}
