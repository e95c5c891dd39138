// Stand-in for Paper's org.bukkit.inventory.Inventory: a fixed number of slots holding ItemStacks.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] contents;

    public Inventory(int size) { contents = new ItemStack[size]; }
    public ItemStack[] getContents() { return contents.clone(); }
    public void setItem(int slot, ItemStack item) { contents[slot] = item; }
}
