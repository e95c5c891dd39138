// Stand-in for Paper's org.bukkit.WeatherType.
package org.bukkit;

public enum WeatherType { CLEAR, DOWNFALL }
