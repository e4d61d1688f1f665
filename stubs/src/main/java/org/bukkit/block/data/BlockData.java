// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData): the data of a block.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }
}
