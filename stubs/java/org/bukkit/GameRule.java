// Stand-in for Paper's org.bukkit.GameRule: a game rule with its vanilla default.
package org.bukkit;

public final class GameRule<T> {
    final T defaultValue;

    GameRule(T defaultValue) { this.defaultValue = defaultValue; }
}
