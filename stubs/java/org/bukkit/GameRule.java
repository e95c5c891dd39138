// Stand-in for Paper's org.bukkit.GameRule: a named game rule with its vanilla default.
package org.bukkit;

public final class GameRule<T> {
    private final String name;
    final T defaultValue;

    GameRule(String name, T defaultValue) { this.name = name; this.defaultValue = defaultValue; }
    public String getName() { return name; }
}
