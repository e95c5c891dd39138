/*
 * Fetches a plugin jar, either an upload from the API or a file on the Modrinth CDN, and installs
 * it into the server folder. download builds the request and passes the body to stage, which
 * streams it into a temp file while computing SHA-512 and checks the exact expected size and hash.
 * stage then calls Inspector.inspect, accepts an existing identical target as already installed,
 * and otherwise calls Inspector.validate before hard-linking the temp file to the final name. The
 * temp file is always deleted, and a keepGoing check or thread interrupt aborts the copy.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public final class JarTransfer {
    /**
     * 26,214,400 bytes is 25 × 1024 × 1024, or 25 MiB.
     */
    public static final long MAX_JAR = 26_214_400L;
    /**
     * Project and version ids must be exactly 8 ASCII letters or digits.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9]{8}");

    public record Identity(String name, String version) {}
    public interface Inspector {
        Identity inspect(Path jar) throws Exception;
        void validate(Path jar, Identity identity, Path serverFolder) throws Exception;
    }

    public static URI checkedUri(String source, String project, String version) {
        if (!ID.matcher(project).matches() || !ID.matcher(version).matches()) throw new IllegalArgumentException("Invalid release identifiers");
        // The path must start with /data/{project}/versions/{version}/, and the remainder is
        // treated as the file name.
        URI uri = URI.create(source); String path = "/data/" + project + "/versions/" + version + "/";
        String name = uri.getPath() != null && uri.getPath().startsWith(path) ? uri.getPath().substring(path.length()) : "";
        // The URI needs https, that exact host, the default port and no user info, query or
        // fragment. The file name must end in .jar in any case and contain no separators, "..", or
        // control characters; for example /data/AbCd1234/versions/Ef5678gh/plugin.jar passes, but
        // adding ?x=1 fails.
        if (!"https".equals(uri.getScheme()) || !"cdn.modrinth.com".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || !name.toLowerCase(Locale.ROOT).endsWith(".jar") || name.contains("/") || name.contains("\\") || name.contains("..") || name.chars().anyMatch(c -> c < 32)) {
            throw new IllegalArgumentException("Only the reviewed official Modrinth CDN file is allowed");
        }
        return uri;
    }

    public static String hash(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512"); long total = 0; byte[] buffer = new byte[65_536];
        // Reading stops with an error as soon as the total passes MAX_JAR.
        try (InputStream input = Files.newInputStream(path)) { for (int read; (read = input.read(buffer)) != -1; ) { total += read; if (total > MAX_JAR) throw new IOException("File exceeds size limit"); digest.update(buffer, 0, read); } }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Reads one archive entry, capped at 64 KiB. */
    public static byte[] metadata(Path jar, String required) throws Exception {
        // The archive is opened with verification off, so jar signatures are not checked.
        try (JarFile archive = new JarFile(jar.toFile(), false)) {
            if (archive.size() > 20_000) throw new IOException("Too many archive entries");
            JarEntry entry = archive.getJarEntry(required);
            if (entry == null) throw new IOException("Missing " + required + "; use the correct server package");
            // Reading 65,537 bytes lets one extra byte expose an oversized entry, while exactly
            // 65,536 bytes is accepted.
            try (InputStream input = archive.getInputStream(entry)) { byte[] value = input.readNBytes(65_537); if (value.length > 65_536) throw new IOException("Metadata too large"); return value; }
        }
    }

    /** Copies, verifies and atomically publishes a reviewed jar. */
    public static Identity stage(InputStream source, Path serverRoot, String kind, String project, String version, String expectedHash, long expectedSize, Inspector inspector, BooleanSupplier keepGoing) throws Exception {
        // A hash of 128 lowercase hex characters is the length of a SHA-512 digest.
        if (!Set.of("modrinth", "upload").contains(kind) || !ID.matcher(project).matches() || !ID.matcher(version).matches() || !expectedHash.matches("[a-f0-9]{128}") || expectedSize < 1 || expectedSize > MAX_JAR) throw new IOException("Invalid reviewed artifact");
        // toRealPath resolves links and throws if the folder does not exist.
        Path root = serverRoot.toRealPath(); if (!Files.isDirectory(root)) throw new IOException("Server folder is unavailable");
        // The temp file sits in the same folder as the target, so the hard link stays on one
        // filesystem.
        Path target = root.resolve("NortaTec-" + kind + "-" + project + "-" + version + ".jar"); Path temp = Files.createTempFile(root, ".nortatec-", ".part");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512"); long total = 0; byte[] buffer = new byte[65_536];
            // Cancellation is checked on every buffer, and the copy fails as soon as the bytes
            // exceed the expected size.
            try (OutputStream output = Files.newOutputStream(temp)) { for (int read; (read = source.read(buffer)) != -1; ) { if (Thread.currentThread().isInterrupted() || !keepGoing.getAsBoolean()) throw new IOException("Installation stopped"); total += read; if (total > expectedSize || total > MAX_JAR) throw new IOException("Download exceeds reviewed size"); digest.update(buffer, 0, read); output.write(buffer, 0, read); } }
            if (total != expectedSize || !HexFormat.of().formatHex(digest.digest()).equals(expectedHash)) throw new IOException("Checksum or size did not match the reviewed file");
            Identity identity = inspector.inspect(temp);
            // An existing target is accepted only if it is a regular file with the same hash; that
            // path returns without calling validate.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(target) || !hash(target).equals(expectedHash)) throw new IOException("Destination exists with different content");
                return identity;
            }
            inspector.validate(temp, identity, root);
            if (Thread.currentThread().isInterrupted() || !keepGoing.getAsBoolean()) throw new IOException("Installation stopped");
            // createLink fails if the target already exists, so a concurrent install causes an
            // error instead of an overwrite.
            try { Files.createLink(target, temp); } catch (UnsupportedOperationException unavailable) { throw new IOException("Host does not support atomic installation; use manual upload"); }
            return identity;
        } finally { Files.deleteIfExists(temp); }
    }

    /** Downloads a Modrinth or uploaded jar and stages it after verifying its hash. */
    public static Identity download(HttpClient client, JsonObject job, String api, String id, String token, Path directory, Inspector inspector, BooleanSupplier keepGoing) throws Exception {
        // A missing source field means the modrinth path.
        String kind = job.has("source") ? job.get("source").getAsString() : "modrinth"; String project = job.get("project_id").getAsString(); String version = job.get("version_id").getAsString(); URI uri;
        if (kind.equals("upload")) { String jobId = job.get("id").getAsString(); if (!jobId.matches("[a-f0-9]{24}")) throw new IOException("Invalid upload job"); uri = URI.create(api + "/agent/plugin-jobs/" + jobId + "/artifact"); }
        else uri = checkedUri(job.get("url").getAsString(), project, version);
        var builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(45)).header("User-Agent", "VoxelBridge/0.3.4").GET();
        // The token and server id are sent only for uploads, never to the CDN.
        if (kind.equals("upload")) builder.header("Authorization", "Bearer " + token).header("X-Server-ID", id);
        HttpResponse<InputStream> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
        // The body is closed even on a non-200 status, and the expected hash and size come from
        // the job.
        try (InputStream source = response.body()) { if (response.statusCode() != 200) throw new IOException("Artifact download returned HTTP " + response.statusCode()); return stage(source, directory, kind, project, version, job.get("sha512").getAsString(), job.get("size").getAsLong(), inspector, keepGoing); }
    }
}
