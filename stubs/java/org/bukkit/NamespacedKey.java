// Stand-in for Paper's org.bukkit.NamespacedKey.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    @Override public String toString() { return namespace + ":" + key; }
}
