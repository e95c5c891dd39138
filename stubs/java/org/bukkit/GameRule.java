// Stand-in for Paper's org.bukkit.GameRule: a named game rule with its vanilla default.
package org.bukkit;

public final class GameRule<T> {
    final T defaultValue;

    GameRule(String name, T defaultValue) { this.defaultValue = defaultValue; }
}
