// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): an open menu (top) over the
// player's inventory (bottom). Raw slots count the top first, then the player's slots 9-35 and 0-8.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public String getTitle() {
        return top.getTitle();
    }

    public Inventory getInventory(int rawSlot) {
        return rawSlot < 0 ? null : rawSlot < top.getSize() ? top : getBottomInventory();
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }
}
