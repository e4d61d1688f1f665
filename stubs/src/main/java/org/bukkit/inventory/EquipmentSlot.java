// Stand-in for the Bukkit API (org.bukkit.inventory.EquipmentSlot): the hand of an interaction.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
