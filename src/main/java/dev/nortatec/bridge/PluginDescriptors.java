/*
 * Turns raw plugin metadata into a bounded Data record. A bad name or version gives null,
 * dependency lists are filtered and capped, and any cut sets truncated.
 */
package dev.nortatec.bridge;

import java.util.List;

/**
 * Validation and bounding for plugin metadata. Malformed metadata yields null
 * instead of an exception.
 */
final class PluginDescriptors {
    record Data(String name, String version, List<String> requires, List<String> optional, List<String> provides, boolean truncated) {}
    private static boolean valid(String value) { return value != null && value.matches("[A-Za-z0-9_. -]{1,90}"); }
    /**
     * Drops invalid and repeated entries and keeps the first 20.
     */
    private static List<String> bounded(List<String> values) { return values.stream().filter(PluginDescriptors::valid).distinct().limit(20).toList(); }

    static Data snapshot(String name, String version, List<String> requires, List<String> optional, List<String> provides) {
        if (!valid(name) || version == null || version.isEmpty() || version.chars().anyMatch(c -> c < 32)) return null;
        List<String> r = bounded(requires), o = bounded(optional), p = bounded(provides);
        // Removing duplicates also counts as truncation, e.g. 25 valid requires kept as 20, or a
        // repeated entry, both set truncated.
        boolean truncated = version.length() > 80 || r.size() != requires.size() || o.size() != optional.size() || p.size() != provides.size();
        return new Data(name, version.substring(0, Math.min(80, version.length())), r, o, p, truncated);
    }
}
