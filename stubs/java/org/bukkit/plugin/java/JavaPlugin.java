// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the data folder plugins/<name>/, config.yml
// with the jar's defaults, a logger that hands its records on to the server's, and plugin.yml.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private volatile boolean enabled;

    /** Called by the host once it has created the plugin, before enabling it. */
    public final void init(PluginDescriptionFile description, File pluginsFolder) {
        this.description = description;
        this.dataFolder = new File(pluginsFolder, description.getName());
        this.logger = Logger.getLogger(description.getName());
        logger.setParent(Bukkit.getLogger());
    }

    public void onEnable() {}
    public void onDisable() {}

    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginMeta getPluginMeta() { return description; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final Server getServer() { return Bukkit.getServer(); }
    public final Logger getLogger() { return logger; }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            // A jar without config.yml is passed over silently, whereas Bukkit's saveResource
            // throws IllegalArgumentException then.
            if (defaults != null) Files.copy(defaults, file.toPath());
        } catch (Exception error) { logger.severe("Could not save config.yml: " + error); }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            config = new YamlConfiguration();
            File file = new File(dataFolder, "config.yml");
            // Unlike Bukkit's reloadConfig, this sets no defaults from the jar's config.yml, so an
            // absent key gets no default value.
            try { if (file.exists()) config.load(file); } catch (Exception error) { logger.severe("Could not load config.yml: " + error); }
        }
        return config;
    }

    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); } catch (Exception error) { logger.severe("Could not save config.yml: " + error); }
    }
}
