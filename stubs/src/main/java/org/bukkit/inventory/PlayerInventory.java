// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): 36 storage slots (0-8 the
// hotbar, slot 0 held) and the off hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private ItemStack offHand;

    public PlayerInventory(Player owner) {
        super(owner, 36, "Inventory");
    }

    public void setHolder(Player owner) {
        this.holder = owner;
    }

    /** The 36 storage slots, which here are the whole inventory. */
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    /**
     * Always slot 0; Bukkit uses the selected hotbar slot.
     */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public ItemStack getItemInOffHand() {
        return offHand != null && offHand.getAmount() > 0 ? offHand : new ItemStack(Material.AIR);
    }

    public void setItemInOffHand(ItemStack item) {
        this.offHand = item;
    }
}
