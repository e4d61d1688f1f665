// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): the enchantments the shop uses,
// with their keys and maximum levels.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    /**
     * Only the enchantments declared here are registered, so getByKey gives null for any other
     * vanilla key, unlike Bukkit, which resolves all of them.
     */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    public static final Enchantment PROTECTION = new Enchantment("protection", 4);
    public static final Enchantment FIRE_PROTECTION = new Enchantment("fire_protection", 4);
    public static final Enchantment BLAST_PROTECTION = new Enchantment("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = new Enchantment("projectile_protection", 4);
    public static final Enchantment THORNS = new Enchantment("thorns", 3);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    public static final Enchantment MENDING = new Enchantment("mending", 1);
    public static final Enchantment RESPIRATION = new Enchantment("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = new Enchantment("aqua_affinity", 1);
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4);
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider", 3);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment SMITE = new Enchantment("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = new Enchantment("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = new Enchantment("knockback", 2);
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect", 2);
    public static final Enchantment LOOTING = new Enchantment("looting", 3);
    public static final Enchantment SWEEPING_EDGE = new Enchantment("sweeping_edge", 3);
    public static final Enchantment POWER = new Enchantment("power", 5);
    public static final Enchantment PUNCH = new Enchantment("punch", 2);
    public static final Enchantment FLAME = new Enchantment("flame", 1);
    public static final Enchantment INFINITY = new Enchantment("infinity", 1);
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5);
    public static final Enchantment FORTUNE = new Enchantment("fortune", 3);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        BY_KEY.put(this.key, this);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
