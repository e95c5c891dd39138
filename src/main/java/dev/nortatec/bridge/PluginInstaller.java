/*
 * Installs a downloaded plugin JAR by passing JarTransfer an inspector that reads plugin.yml. The
 * version and loader are checked first. inspect() then names the temporary JAR, and validate()
 * checks Folia support, name clashes and required dependencies before the file is accepted. Any
 * failure is thrown as an IOException with a message meant for the operator.
 */
package dev.nortatec.bridge;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginInstaller {
    private static PluginDescriptionFile description(Path jar) throws Exception { return new PluginDescriptionFile(new ByteArrayInputStream(JarTransfer.metadata(jar, "plugin.yml"))); }

    public static JarTransfer.Identity download(HttpClient client, JsonObject payload, String endpoint, String serverId, String apiKey, Path pluginsDir, Set<String> installedNames, boolean foliaServer, String minecraftVersion, BooleanSupplier active) throws Exception {
        // The payload's game_version must equal the running version, and its loader must be
        // "folia" or "paper" to match the server.
        if (!minecraftVersion.equals(payload.get("game_version").getAsString()) || !(foliaServer ? "folia" : "paper").equals(payload.get("loader").getAsString())) throw new IOException("Server version or software changed");
        return JarTransfer.download(client, payload, endpoint, serverId, apiKey, pluginsDir, new JarTransfer.Inspector() {
            @Override public JarTransfer.Identity inspect(Path temporary) throws Exception {
                PluginDescriptionFile description = PluginInstaller.description(temporary);
                // Uses the same name pattern as PluginDescriptors.
                if (!description.getName().matches("[A-Za-z0-9_. -]{1,90}")) throw new IOException("Unsupported plugin name");
                return new JarTransfer.Identity(description.getName(), description.getVersion());
            }
            @Override public void validate(Path temporary, JarTransfer.Identity identity, Path finalDirectory) throws Exception {
                // On Folia the plugin.yml needs a line of folia-supported: true, in any case,
                // optionally followed by a # comment.
                if (foliaServer && !Pattern.compile("(?mi)^folia-supported:\\s*true\\s*(?:#.*)?$")
                        .matcher(new String(JarTransfer.metadata(temporary, "plugin.yml"), StandardCharsets.UTF_8)).find()) {
                    throw new IOException("Plugin does not declare Folia support");
                }
                // Known names combine the loaded plugins with every JAR in the target directory,
                // lowercased. A symbolic link or an unreadable JAR stops the install.
                Set<String> known = new HashSet<>(); for (String name : installedNames) known.add(name.toLowerCase(Locale.ROOT));
                try (DirectoryStream<Path> existing = Files.newDirectoryStream(finalDirectory, "*.jar")) {
                    for (Path jar : existing) {
                        if (Files.isSymbolicLink(jar)) throw new IOException("Manual review needed for a symbolic plugin JAR");
                        try { known.add(PluginInstaller.description(jar).getName().toLowerCase(Locale.ROOT)); } catch (Exception e) { throw new IOException("An existing plugin JAR needs manual identification"); }
                    }
                }
                // A name clash that differs only by case also blocks installation.
                if (known.contains(identity.name().toLowerCase(Locale.ROOT))) throw new IOException("Plugin already exists; update it manually while Minecraft is stopped");
                // Each getDepend entry must match a known name, ignoring case.
                for (String dependency : PluginInstaller.description(temporary).getDepend()) if (!known.contains(dependency.toLowerCase(Locale.ROOT))) throw new IOException("Required plugin is missing: " + dependency);
            }
        }, active);
    }
}
