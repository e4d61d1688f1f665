// Stand-in for the Bukkit API (org.bukkit.map.MapView): the area a map item shows.
package org.bukkit.map;

import org.bukkit.World;

/**
 * Unlike Bukkit's MapView, center, scale and world have no setters.
 */
public class MapView {
    public enum Scale {
        CLOSEST, CLOSE, NORMAL, FAR, FARTHEST
    }

    private final int id;
    private final World world;
    private final int centerX;
    private final int centerZ;
    private final Scale scale;

    public MapView(int id, World world, int centerX, int centerZ, Scale scale) {
        this.id = id;
        this.world = world;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
    }

    public int getId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterZ() {
        return centerZ;
    }

    public Scale getScale() {
        return scale;
    }
}
