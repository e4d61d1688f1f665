// Stand-in for the Bukkit API (org.bukkit.block.BlockState): a snapshot of a block (its type and
// rotation), applied back by update().
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public class BlockState {
    protected final Block block;
    private final BlockData data;

    BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() {
        return block;
    }

    public boolean update() {
        return update(false, true);
    }

    /** Puts the snapshot back; a block that changed type since is set back only when forced. */
    public boolean update(boolean force, boolean applyPhysics) {
        // Ignores applyPhysics, which Bukkit honours.
        if (block.getType() != data.getMaterial() && !force) {
            return false;
        }
        block.setBlockData(data);
        return true;
    }
}
