// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): slots of item stacks, with the
// stacking rules of the game for addItem. getContents hands out the live stacks, as in game.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    protected InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        ItemStack item = items[slot];
        if (item != null && (item.getAmount() <= 0 || item.getType() == Material.AIR)) {
            items[slot] = null;
            return null;
        }
        return item;
    }

    /**
     * Keeps the given stack object itself, so later changes to it show in the slot; CraftBukkit's
     * setItem stores a copy.
     */
    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the stacks, filling similar stacks first; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index];
            // A null stack throws NullPointerException here, where Bukkit rejects it with
            // IllegalArgumentException.
            int remaining = stack.getAmount();
            // Only the item's own limit caps a slot here; Bukkit also caps it at the inventory's
            // maximum stack size.
            int max = stack.getMaxStackSize();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                ItemStack present = getItem(i);
                if (present != null && present.isSimilar(stack) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            while (remaining > 0 && firstEmpty() != -1) {
                ItemStack placed = stack.clone();
                placed.setAmount(Math.min(remaining, max));
                items[firstEmpty()] = placed;
                remaining -= placed.getAmount();
            }
            if (remaining > 0) {
                ItemStack left = stack.clone();
                left.setAmount(remaining);
                leftovers.put(index, left);
            }
        }
        return leftovers;
    }

    /** Takes the amounts of the given stacks from the slots holding similar items, first slot first. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            int remaining = stacks[index].getAmount();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                ItemStack present = getItem(i);
                if (present != null && present.isSimilar(stacks[index])) {
                    int taken = Math.min(remaining, present.getAmount());
                    present.setAmount(present.getAmount() - taken);
                    items[i] = present.getAmount() > 0 ? present : null;
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack left = stacks[index].clone();
                left.setAmount(remaining);
                leftovers.put(index, left);
            }
        }
        return leftovers;
    }
}
