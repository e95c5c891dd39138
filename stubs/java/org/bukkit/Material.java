// Stand-in for Paper's org.bukkit.Material: a few materials, enough to fill inventories.
package org.bukkit;

public enum Material {
    AIR, STONE, BREAD, DIAMOND_SWORD, DIAMOND_PICKAXE, TORCH;

    public boolean isAir() { return this == AIR; }
}
