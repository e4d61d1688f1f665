// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity): who clicks or closes an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface HumanEntity extends InventoryHolder {
    String getName();
}
