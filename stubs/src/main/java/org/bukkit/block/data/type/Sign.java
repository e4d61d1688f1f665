// Stand-in for the Bukkit API (org.bukkit.block.data.type.Sign): a standing sign's rotation.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class Sign extends BlockData {
    private BlockFace rotation = BlockFace.NORTH;

    public Sign(Material material) {
        super(material);
    }

    public BlockFace getRotation() {
        return rotation;
    }

    public void setRotation(BlockFace rotation) {
        this.rotation = rotation;
    }
}
