// Stand-in for the Bukkit API (org.bukkit.ChunkSnapshot): a frozen copy of a chunk's blocks,
// readable from any thread.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public class ChunkSnapshot {
    private final World world;
    private final Map<Integer, Material> changed;

    ChunkSnapshot(World world, int chunkX, int chunkZ) {
        this.world = world;
        this.changed = new HashMap<>(world.changedBlocks(chunkX, chunkZ));
    }

    public String getWorldName() {
        return world.getName();
    }

    /**
     * Coordinates outside 0 to 15 wrap here through the index mask, where the Bukkit server's
     * snapshot rejects them.
     */
    public Material getBlockType(int x, int y, int z) {
        Material material = changed.get(World.index(x, y, z));
        return material != null ? material : world.generated(y);
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = World.MAX_HEIGHT - 1; y >= World.MIN_HEIGHT; y--) {
            if (!getBlockType(x, y, z).isAir()) {
                return y;
            }
        }
        return World.MIN_HEIGHT;
    }
}
