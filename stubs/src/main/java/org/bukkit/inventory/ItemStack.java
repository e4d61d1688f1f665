// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): a stack of a material with its
// meta (name, lore) and enchantments. getItemMeta hands out a copy, applied by setItemMeta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        if (meta != null) {
            return meta.clone();
        }
        return type == Material.PLAYER_HEAD ? new SkullMeta() : type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // Always true, even for a meta not made for this material, where Bukkit returns false.
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        // Enchantments are kept apart from the meta, so setItemMeta leaves them in place; in
        // Bukkit they are stored in the meta, and replacing the meta replaces them.
        enchantments.put(enchantment, level);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return Map.copyOf(enchantments);
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.getItemMeta(), getItemMeta())
            && other.enchantments.equals(enchantments);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            copy.enchantments = new LinkedHashMap<>(enchantments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(amount + "x " + type);
        if (meta != null && !meta.getDisplayName().isEmpty()) {
            text.append(" \"").append(meta.getDisplayName()).append('"');
        }
        enchantments.forEach((enchantment, level) -> text.append(' ').append(enchantment.getKey().getKey()).append(' ').append(level));
        return text.toString();
    }
}
