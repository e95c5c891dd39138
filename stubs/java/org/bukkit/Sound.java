// Stand-in for Paper's org.bukkit.Sound: the one sound the plugin plays.
package org.bukkit;

public enum Sound { BLOCK_NOTE_BLOCK_CHIME }
