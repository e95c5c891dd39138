// Stand-in for Paper's org.bukkit.enchantments.Enchantment: an enchantment known by its key.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public record Enchantment(NamespacedKey getKey) {}
