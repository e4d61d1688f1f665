// Stand-in for the Bukkit API (org.bukkit.block.Block): a view on one block of a stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material material) {
        world.setType(x, y, z, material);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    long key() {
        return world.blockKey(x, y, z);
    }

    public BlockData getBlockData() {
        // Wall signs also get a rotating Sign here, where Bukkit gives them WallSign data with a
        // facing.
        if (getType().name().endsWith("_SIGN")) {
            org.bukkit.block.data.type.Sign sign = new org.bukkit.block.data.type.Sign(getType());
            sign.setRotation(world.getRotations().getOrDefault(key(), BlockFace.NORTH));
            return sign;
        }
        return new BlockData(getType());
    }

    public void setBlockData(BlockData data) {
        if (data.getMaterial() != getType()) {
            setType(data.getMaterial());
        }
        if (data instanceof org.bukkit.block.data.type.Sign sign) {
            world.getRotations().put(key(), sign.getRotation());
        }
    }

    public BlockState getState() {
        return getType().name().contains("SIGN") ? new Sign(this) : new BlockState(this);
    }
}
