// Stand-in for Paper's org.bukkit.inventory.meta.Damageable.
package org.bukkit.inventory.meta;

public interface Damageable {
    int getDamage();
}
