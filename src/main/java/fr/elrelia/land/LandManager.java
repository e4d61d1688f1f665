/*
 * Keeps land plots in a SQLite table and mirrors them in two in-memory indexes: one by id and one
 * as a list per world name. Every query method reads only these caches and never the database.
 * Methods that change data (create, set owner, clear sign, delete) run their SQL first and update
 * the caches only once the statement succeeds. SQL failures are logged rather than thrown, so
 * callers find out through a null or false return. The constructor opens the connection before
 * loading rows, and close() should be called once the manager is no longer used.
 */
package fr.elrelia.land;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Manages land plots - CRUD operations and caching
 */
public class LandManager {

    private final Plugin plugin;
    /**
     * Primary index. Every land here is also in the landsByWorld list for its world name, and the
     * create, load and delete paths keep the two in step.
     */
    private final Map<Integer, Land> landsById = new HashMap<>();
    /**
     * Per-world lists let location and overlap lookups scan only the lands of one world, not every
     * plot.
     */
    private final Map<String, List<Land>> landsByWorld = new HashMap<>();
    private Connection connection;

    public LandManager(Plugin plugin) {
        this.plugin = plugin;
        // Order matters: loadLands runs a query on the connection that initDatabase opens.
        initDatabase();
        loadLands();
    }

    private void initDatabase() {
        try {
            String dbPath = plugin.getDataFolder().getAbsolutePath() + "/lands.db";
            // The database is a single file, lands.db, inside the plugin's data folder. The SQLite
            // driver creates the file if it does not exist yet.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);

            String createTable = """
                    CREATE TABLE IF NOT EXISTS lands (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        world_name TEXT NOT NULL,
                        min_x INTEGER NOT NULL,
                        max_x INTEGER NOT NULL,
                        min_z INTEGER NOT NULL,
                        max_z INTEGER NOT NULL,
                        base_y INTEGER NOT NULL,
                        price REAL NOT NULL,
                        sign_world TEXT,
                        sign_x INTEGER,
                        sign_y INTEGER,
                        sign_z INTEGER,
                        owner_uuid TEXT,
                        owner_name TEXT,
                        created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                        purchased_at DATETIME
                    )
                """;

            try (Statement stmt = connection.createStatement()) {
                stmt.execute(createTable);
            }

            plugin.getLogger().info("Land database initialized");
        } catch (SQLException e) {
            // The error is logged and not rethrown, so construction still finishes and later calls
            // meet the failure on their own.
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize land database", e);
        }
    }

    private void loadLands() {
        // Both indexes are cleared first, so a second load replaces the cached lands instead of
        // adding duplicates.
        landsById.clear();
        landsByWorld.clear();

        String query = "SELECT * FROM lands";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {
                Land land = resultSetToLand(rs);
                if (land != null) {
                    landsById.put(land.getId(), land);
                    landsByWorld.computeIfAbsent(land.getWorldName(), k -> new ArrayList<>()).add(land);
                }
            }

            plugin.getLogger().info("Loaded " + landsById.size() + " lands from database");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load lands", e);
        }
    }

    private Land resultSetToLand(ResultSet rs) throws SQLException {
        int id = rs.getInt("id");
        String worldName = rs.getString("world_name");
        int minX = rs.getInt("min_x");
        int maxX = rs.getInt("max_x");
        int minZ = rs.getInt("min_z");
        int maxZ = rs.getInt("max_z");
        int baseY = rs.getInt("base_y");
        double price = rs.getDouble("price");

        // The sign position is kept only if its world is loaded when the row is read. If the world
        // is not loaded, the land loads with no sign even though the row still holds coordinates.
        Location signLocation = null;
        String signWorld = rs.getString("sign_world");
        if (signWorld != null) {
            World world = Bukkit.getWorld(signWorld);
            if (world != null) {
                signLocation = new Location(world, rs.getInt("sign_x"), rs.getInt("sign_y"), rs.getInt("sign_z"));
            }
        }

        String ownerUuidStr = rs.getString("owner_uuid");
        // A null owner_uuid column means the land is unowned. A non-null value must parse as a
        // UUID, or UUID.fromString throws.
        UUID ownerUUID = ownerUuidStr != null ? UUID.fromString(ownerUuidStr) : null;
        String ownerName = rs.getString("owner_name");

        return new Land(id, worldName, minX, maxX, minZ, maxZ, baseY, price, signLocation, ownerUUID, ownerName);
    }

    /**
     * Create a new land in the database
     */
    public Land createLand(String worldName, int minX, int maxX, int minZ, int maxZ,
                           int baseY, double price, Location signLocation) {
        String sql = """
                INSERT INTO lands (world_name, min_x, max_x, min_z, max_z, base_y, price,
                                  sign_world, sign_x, sign_y, sign_z)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        // RETURN_GENERATED_KEYS lets the AUTOINCREMENT id be read back after the insert, so the
        // cached Land gets the same id as its row.
        try (PreparedStatement pstmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, worldName);
            // Bounds are stored sorted, so corners given as (10, 2) are written as min 2 and max
            // 10, whatever order the caller used.
            pstmt.setInt(2, Math.min(minX, maxX));
            pstmt.setInt(3, Math.max(minX, maxX));
            pstmt.setInt(4, Math.min(minZ, maxZ));
            pstmt.setInt(5, Math.max(minZ, maxZ));
            pstmt.setInt(6, baseY);
            pstmt.setDouble(7, price);

            if (signLocation != null && signLocation.getWorld() != null) {
                pstmt.setString(8, signLocation.getWorld().getName());
                pstmt.setInt(9, signLocation.getBlockX());
                pstmt.setInt(10, signLocation.getBlockY());
                pstmt.setInt(11, signLocation.getBlockZ());
            } else {
                // With no sign, or a sign with no world, all four sign columns are written as SQL
                // NULL. resultSetToLand reads that back as a land without a sign.
                pstmt.setNull(8, Types.VARCHAR);
                pstmt.setNull(9, Types.INTEGER);
                pstmt.setNull(10, Types.INTEGER);
                pstmt.setNull(11, Types.INTEGER);
            }

            pstmt.executeUpdate();

            try (ResultSet generatedKeys = pstmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    int id = generatedKeys.getInt(1);
                    // The Land is cached only when a key comes back. A null return therefore means
                    // either an SQL error or no generated id.
                    Land land = new Land(id, worldName, minX, maxX, minZ, maxZ, baseY, price, signLocation);

                    landsById.put(id, land);
                    landsByWorld.computeIfAbsent(worldName, k -> new ArrayList<>()).add(land);

                    plugin.getLogger().info("Created new land: " + land);
                    return land;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create land", e);
        }

        return null;
    }

    /**
     * Set the owner of a land (after purchase)
     */
    public boolean setLandOwner(Land land, UUID ownerUUID, String ownerName) {
        // Only the timestamp literal is built into the SQL text. A non-null owner stamps
        // purchased_at with the current time, while a null owner clears both owner columns and
        // purchased_at, putting the land back up for sale.
        String sql = "UPDATE lands SET owner_uuid = ?, owner_name = ?, purchased_at = " + (ownerUUID != null ? "CURRENT_TIMESTAMP" : "NULL") + " WHERE id = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            if (ownerUUID != null) {
                pstmt.setString(1, ownerUUID.toString());
                pstmt.setString(2, ownerName);
            } else {
                pstmt.setNull(1, Types.VARCHAR);
                pstmt.setNull(2, Types.VARCHAR);
            }
            pstmt.setInt(3, land.getId());

            int affected = pstmt.executeUpdate();
            // The in-memory owner changes only if a row matched this id. An id that is no longer
            // in the table leaves both sides unchanged and returns false.
            if (affected > 0) {
                land.setOwner(ownerUUID, ownerName);
                plugin.getLogger().info("Land " + land.getId() + " now owned by " + ownerName);
                return true;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to update land owner", e);
        }

        return false;
    }

    /**
     * Remove the sign location from a land (when sign is broken)
     */
    public boolean clearSignLocation(Land land) {
        String sql = "UPDATE lands SET sign_world = NULL, sign_x = NULL, sign_y = NULL, sign_z = NULL WHERE id = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setInt(1, land.getId());
            // The row count is not checked. True means the statement ran without error, whether or
            // not a row matched, and the cached land loses its sign either way.
            pstmt.executeUpdate();
            land.setSignLocation(null);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to clear sign location", e);
            return false;
        }
    }

    /**
     * Delete a land
     */
    public boolean deleteLand(int landId) {
        // An id missing from the cache returns false before any SQL runs. A row that exists only
        // in the database is not deleted here.
        Land land = landsById.get(landId);
        if (land == null) {
            return false;
        }

        String sql = "DELETE FROM lands WHERE id = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setInt(1, landId);
            int affected = pstmt.executeUpdate();

            if (affected > 0) {
                landsById.remove(landId);

                List<Land> worldLands = landsByWorld.get(land.getWorldName());
                if (worldLands != null) {
                    // Lands are removed by id, not by reference, so the cached instance under that
                    // id is what gets dropped from its world list.
                    worldLands.removeIf(l -> l.getId() == landId);
                }

                plugin.getLogger().info("Deleted land: " + landId);
                return true;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to delete land", e);
        }

        return false;
    }

    /**
     * Get a land at a specific location
     */
    public Land getLandAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }

        List<Land> worldLands = landsByWorld.get(location.getWorld().getName());
        if (worldLands == null) {
            return null;
        }

        // This returns the first land in the world list whose contains check accepts the location.
        // Land.contains decides whether the bounds are inclusive and how Y is used.
        for (Land land : worldLands) {
            if (land.contains(location)) {
                return land;
            }
        }

        return null;
    }

    /**
     * Get a land by its sign location
     */
    public Land getLandBySign(Location signLocation) {
        if (signLocation == null) {
            return null;
        }

        // This scans every land in all worlds. Block coordinates are compared first, and world
        // names only when all three match.
        for (Land land : landsById.values()) {
            Location landSign = land.getSignLocation();
            if (landSign != null &&
                landSign.getBlockX() == signLocation.getBlockX() &&
                landSign.getBlockY() == signLocation.getBlockY() &&
                landSign.getBlockZ() == signLocation.getBlockZ() &&
                landSign.getWorld() != null &&
                landSign.getWorld().getName().equals(signLocation.getWorld().getName())) {
                return land;
            }
        }

        return null;
    }

    /**
     * Get a land by its ID
     */
    public Land getLandById(int id) {
        return landsById.get(id);
    }

    /**
     * Get all lands
     */
    public Collection<Land> getAllLands() {
        // A read-only view of the id index. Callers cannot change it, but it reflects lands
        // created or deleted later.
        return Collections.unmodifiableCollection(landsById.values());
    }

    /**
     * Get all lands owned by a player
     */
    public List<Land> getLandsByOwner(UUID ownerUUID) {
        List<Land> owned = new ArrayList<>();
        // Full scan each call. The result is a new list the caller may modify freely.
        for (Land land : landsById.values()) {
            if (land.isOwner(ownerUUID)) {
                owned.add(land);
            }
        }
        return owned;
    }

    /**
     * Get all unowned (for sale) lands
     */
    public List<Land> getAvailableLands() {
        List<Land> available = new ArrayList<>();
        for (Land land : landsById.values()) {
            if (!land.isOwned()) {
                available.add(land);
            }
        }
        return available;
    }

    /**
     * Check if a location is inside any land
     */
    public boolean isLocationInAnyLand(Location location) {
        return getLandAt(location) != null;
    }

    /**
     * Check if a land would overlap with existing lands
     */
    public boolean wouldOverlap(String worldName, int minX, int maxX, int minZ, int maxZ) {
        List<Land> worldLands = landsByWorld.get(worldName);
        if (worldLands == null) {
            return false;
        }

        // The new bounds are normalised the same way createLand stores them, so corners can be
        // passed in either order.
        int newMinX = Math.min(minX, maxX);
        int newMaxX = Math.max(minX, maxX);
        int newMinZ = Math.min(minZ, maxZ);
        int newMaxZ = Math.max(minZ, maxZ);

        for (Land land : worldLands) {
            // Check for overlap in X and Z
            if (newMinX <= land.getMaxX() && newMaxX >= land.getMinX() &&
                newMinZ <= land.getMaxZ() && newMaxZ >= land.getMinZ()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get lands near a chunk
     */
    public List<Land> getLandsInChunk(int chunkX, int chunkZ, String worldName) {
        List<Land> result = new ArrayList<>();
        List<Land> worldLands = landsByWorld.get(worldName);
        if (worldLands == null) {
            return result;
        }

        // Chunks are 16 blocks wide, so chunkX = -1 covers x -16..-1, and negative chunk numbers
        // need no special case.
        int chunkMinX = chunkX * 16;
        int chunkMaxX = chunkMinX + 15;
        int chunkMinZ = chunkZ * 16;
        int chunkMaxZ = chunkMinZ + 15;

        for (Land land : worldLands) {
            // Same inclusive rectangle test as wouldOverlap. A land that touches the chunk by a
            // single block edge is included.
            if (land.getMinX() <= chunkMaxX && land.getMaxX() >= chunkMinX &&
                land.getMinZ() <= chunkMaxZ && land.getMaxZ() >= chunkMinZ) {
                result.add(land);
            }
        }

        return result;
    }

    /**
     * Close the database connection
     */
    public void close() {
        try {
            // Closing twice, or when the connection never opened, does nothing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Land database connection closed");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to close land database", e);
        }
    }
}
