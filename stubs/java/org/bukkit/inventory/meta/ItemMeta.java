// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: a display name and damage, as on most items.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public class ItemMeta implements Damageable {
    private Component displayName;
    private int damage;

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    @Override public int getDamage() { return damage; }
}
