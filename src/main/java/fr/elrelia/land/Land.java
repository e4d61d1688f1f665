/*
 * Holds one land plot: a world name, an X/Z rectangle whose corners are put in order so each min
 * is never above its max, a vertical band HEIGHT_RANGE blocks either side of baseY, a price, a
 * sign location and an optional owner. The id, bounds and price are fixed at construction, and
 * only the sign location and the owner change later. contains() tests a location against the world
 * name and the three inclusive ranges. Width, length, area and the size string all derive from the
 * same inclusive bounds.
 */
package fr.elrelia.land;

import java.util.UUID;

import org.bukkit.Location;

/**
 * A land plot: a rectangle of a world (X/Z inclusive), from baseY - 10 to baseY + 10,
 * for sale until it has an owner
 */
public class Land {

    /**
     * Half-height of the vertical band: with baseY 64 the land covers Y 54 to 74, which is 21
     * layers.
     */
    private static final int HEIGHT_RANGE = 10;

    private final int id;
    private final String worldName;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final int baseY;
    private final double price;
    private Location signLocation;
    private UUID ownerUUID;
    private String ownerName;

    /**
     * A new land, for sale
     */
    public Land(int id, String worldName, int minX, int maxX, int minZ, int maxZ,
                int baseY, double price, Location signLocation) {
        // Delegates with a null owner UUID and a null name, so isOwned() stays false until
        // setOwner is called.
        this(id, worldName, minX, maxX, minZ, maxZ, baseY, price, signLocation, null, null);
    }

    /**
     * A land loaded from the database (owner UUID and name may be null)
     */
    public Land(int id, String worldName, int minX, int maxX, int minZ, int maxZ,
                int baseY, double price, Location signLocation, UUID ownerUUID, String ownerName) {
        this.id = id;
        this.worldName = worldName;
        // Corners may come in either order, and min/max puts them back in order: minX 10 and maxX
        // 4 are stored as minX 4 and maxX 10. contains() and the size methods rely on min <= max.
        this.minX = Math.min(minX, maxX);
        this.maxX = Math.max(minX, maxX);
        this.minZ = Math.min(minZ, maxZ);
        this.maxZ = Math.max(minZ, maxZ);
        this.baseY = baseY;
        this.price = price;
        this.signLocation = signLocation;
        this.ownerUUID = ownerUUID;
        this.ownerName = ownerName;
    }

    public int getId() { return id; }
    public String getWorldName() { return worldName; }
    public int getMinX() { return minX; }
    public int getMaxX() { return maxX; }
    public int getMinZ() { return minZ; }
    public int getMaxZ() { return maxZ; }
    public int getBaseY() { return baseY; }
    public int getMinY() { return baseY - HEIGHT_RANGE; }
    public int getMaxY() { return baseY + HEIGHT_RANGE; }
    public double getPrice() { return price; }
    public Location getSignLocation() { return signLocation; }
    public void setSignLocation(Location signLocation) { this.signLocation = signLocation; }
    public String getOwnerName() { return ownerName; }

    /**
     * Ownership is judged by the UUID alone, so a land with an owner name but a null UUID still
     * counts as for sale.
     */
    public boolean isOwned() {
        return ownerUUID != null;
    }

    public boolean isOwner(UUID uuid) {
        return ownerUUID != null && ownerUUID.equals(uuid);
    }

    /**
     * Passing a null UUID puts the land back on sale. Nothing here checks that the name belongs to
     * the UUID.
     */
    public void setOwner(UUID ownerUUID, String ownerName) {
        this.ownerUUID = ownerUUID;
        this.ownerName = ownerName;
    }

    /**
     * True when the location is in this land's world, X/Z inclusive, Y from min to max
     */
    public boolean contains(Location location) {
        // Worlds are matched by name. A null location, or one whose world is unset, is never
        // inside.
        if (location == null || location.getWorld() == null || !location.getWorld().getName().equals(worldName)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= getMinY() && y <= getMaxY();
    }

    public int getWidth() {
        // Bounds are inclusive, hence the +1: X from 10 to 14 gives a width of 5, and the same for
        // length, so the plot is "5x5".
        return maxX - minX + 1;
    }

    public int getLength() {
        return maxZ - minZ + 1;
    }

    public int getArea() {
        return getWidth() * getLength();
    }

    public String getSizeString() {
        return getWidth() + "x" + getLength();
    }

    @Override
    public String toString() {
        return "Land#" + id + "[" + worldName + " " + minX + "," + minZ + " -> " + maxX + "," + maxZ
            + ", Y " + getMinY() + "-" + getMaxY() + ", price " + price
            + (isOwned() ? ", owner " + ownerName : ", for sale") + "]";
    }
}
