// Stand-in for the Bukkit API (org.bukkit.block.BlockState): a block's state, applied by update().
package org.bukkit.block;

public class BlockState {
    protected final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean update() {
        return true;
    }
}
