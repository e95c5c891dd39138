// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: plugin.yml read through snakeyaml.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map<?, ?> map) || !(map.get("name") instanceof String) || map.get("main") == null || map.get("version") == null) {
            // Bukkit throws InvalidDescriptionException here, and it also checks the name's
            // characters.
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        @SuppressWarnings("unchecked") Map<String, Object> typed = (Map<String, Object>) map;
        values = typed;
    }

    public String getName() { return (String) values.get("name"); }
    @Override public String getVersion() { return String.valueOf(values.get("version")); }
    public String getMain() { return String.valueOf(values.get("main")); }
    public List<String> getDepend() { return list("depend"); }
    @Override public List<String> getPluginDependencies() { return list("depend"); }
    @Override public List<String> getPluginSoftDependencies() { return list("softdepend"); }
    @Override public List<String> getProvidedPlugins() { return list("provides"); }

    private List<String> list(String key) {
        // A value that is not a list gives an empty list; Bukkit rejects the file instead.
        return values.get(key) instanceof List<?> items ? items.stream().map(String::valueOf).toList() : List.of();
    }
}
