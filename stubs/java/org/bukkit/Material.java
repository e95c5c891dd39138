// Stand-in for Paper's org.bukkit.Material: air and one item, enough to fill inventories.
package org.bukkit;

public enum Material {
    AIR, DIAMOND_SWORD;

    public boolean isAir() { return this == AIR; }
}
