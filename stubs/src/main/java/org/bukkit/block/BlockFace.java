// Stand-in for the Bukkit API (org.bukkit.block.BlockFace): the faces the project's code uses.
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST
}
