// Stand-in for the Bukkit API (org.bukkit.Chunk): a 16x16 column of a stand-in world.
package org.bukkit;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public ChunkSnapshot getChunkSnapshot() {
        return new ChunkSnapshot(world, x, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * world.getName().hashCode() + x) + z;
    }
}
