// Stand-in for the Bukkit API (org.bukkit.inventory.ItemFlag): the flags the project's menus set.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_ENCHANTS, HIDE_UNBREAKABLE
}
