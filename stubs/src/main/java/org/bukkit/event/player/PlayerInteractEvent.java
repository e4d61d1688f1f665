// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInteractEvent).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final Block clickedBlock;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, Action action, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    /** The item in the hand that clicked. */
    public ItemStack getItem() {
        // Reads the hand when called, where Bukkit returns the item fixed when the event was made.
        return hand == EquipmentSlot.OFF_HAND ? getPlayer().getInventory().getItemInOffHand() : getPlayer().getInventory().getItemInMainHand();
    }
}
