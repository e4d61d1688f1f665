// Stand-in for the Bukkit API (org.bukkit.block.Biome): the biomes of the stand-in worlds.
package org.bukkit.block;

public enum Biome {
    PLAINS, NETHER_WASTES
}
