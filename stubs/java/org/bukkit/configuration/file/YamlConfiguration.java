// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: top-level keys of one YAML
// document, read and written through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void load(File file) throws Exception {
        Object loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        values.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("Top level is not a mapping");
        map.forEach((key, value) -> values.put(String.valueOf(key), value));
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(options).dump(values);
    }

    public void save(File file) throws Exception {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /**
     * Takes path as one top-level key; Bukkit splits it at dots into nested sections.
     */
    public void set(String path, Object value) { if (value == null) values.remove(path); else values.put(path, value); }
    public boolean contains(String path) { return values.containsKey(path); }
    public boolean isList(String path) { return values.get(path) instanceof List; }
    /**
     * Ignores deep and lists only top-level keys; Bukkit walks nested sections when deep is true.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }
    public String getString(String path, String def) { Object value = values.get(path); return value == null ? def : String.valueOf(value); }
    public boolean getBoolean(String path, boolean def) { return values.get(path) instanceof Boolean value ? value : def; }

    public List<Map<?, ?>> getMapList(String path) {
        return values.get(path) instanceof List<?> items ? items.stream().filter(Map.class::isInstance).<Map<?, ?>>map(Map.class::cast).toList() : List.of();
    }
}
