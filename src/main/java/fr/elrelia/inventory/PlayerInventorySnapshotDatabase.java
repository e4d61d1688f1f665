/*
 * Stores each player's last inventory in a database as per-material totals and reads it back by
 * name. initDatabase opens the one shared connection and creates two tables: one metadata row per
 * player name and one row per name and material holding the summed count. saveSnapshot replaces a
 * player's rows inside a single transaction, loadSnapshot reads them back case-insensitively into
 * a read-only PlayerInventorySnapshot, and close releases the connection. Until initDatabase has
 * opened the connection, saves do nothing and loads return null.
 */
package fr.elrelia.inventory;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.database.DatabaseConnectionHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerInventorySnapshotDatabase {
    private final ElreLiaPlugin plugin;
    /**
     * Shared by every method; it stays null if opening the connection fails.
     */
    private Connection connection;

    public PlayerInventorySnapshotDatabase(ElreLiaPlugin plugin) {
        this.plugin = plugin;
    }

    public void initDatabase() {
        try {
            // CREATE TABLE IF NOT EXISTS keeps existing tables and data, so calling this again
            // does not wipe snapshots.
            connection = DatabaseConnectionHelper.createConnection(plugin, "inventory.db");
            try (Statement stmt = connection.createStatement()) {
                // Names are the key and compare case-insensitively, so "abc" and "ABC" share one
                // row.
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS player_inventory_snapshot_meta (
                        player_name TEXT PRIMARY KEY COLLATE NOCASE,
                        player_uuid TEXT NOT NULL,
                        last_updated TEXT NOT NULL
                    )
                """);
                // The composite key allows a single row per name and material.
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS player_inventory_snapshot_items (
                        player_name TEXT NOT NULL COLLATE NOCASE,
                        material TEXT NOT NULL,
                        quantity INTEGER NOT NULL,
                        PRIMARY KEY(player_name, material)
                    )
                """);
            }
            plugin.getLogger().info("Inventory snapshot database initialized");
        } catch (SQLException e) {
            // Failures are only logged; callers are not told, and later calls see either no
            // connection or missing tables.
            plugin.getLogger().severe("Failed to initialize inventory snapshot database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void saveSnapshot(Player player) {
        if (connection == null || player == null) {
            return;
        }

        String playerName = player.getName();
        // Local time as ISO-8601 text with no zone, stored and later returned as a plain string.
        String timestamp = LocalDateTime.now().toString();
        Map<Material, Integer> inventory = aggregateInventory(player);

        // On a name clash the existing row is kept but takes the new UUID and timestamp, so a save
        // under the same name in any case replaces the earlier snapshot.
        String metaSql = """
            INSERT INTO player_inventory_snapshot_meta (player_name, player_uuid, last_updated)
            VALUES (?, ?, ?)
            ON CONFLICT(player_name) DO UPDATE SET
                player_uuid = excluded.player_uuid,
                last_updated = excluded.last_updated
        """;
        String deleteItemsSql = "DELETE FROM player_inventory_snapshot_items WHERE player_name = ?";
        String insertItemSql = """
            INSERT INTO player_inventory_snapshot_items (player_name, material, quantity)
            VALUES (?, ?, ?)
        """;

        try {
            // Auto-commit is turned off so the upsert, delete and inserts form one transaction; if
            // any step fails, rollback leaves the previous snapshot intact.
            connection.setAutoCommit(false);
            try (PreparedStatement metaStmt = connection.prepareStatement(metaSql)) {
                metaStmt.setString(1, playerName);
                metaStmt.setString(2, player.getUniqueId().toString());
                metaStmt.setString(3, timestamp);
                metaStmt.executeUpdate();
            }

            // Old item rows go first; otherwise materials the player no longer holds would remain
            // and re-inserting a held material would break the primary key.
            try (PreparedStatement deleteStmt = connection.prepareStatement(deleteItemsSql)) {
                deleteStmt.setString(1, playerName);
                deleteStmt.executeUpdate();
            }

            // An empty inventory still updates the metadata and clears the items, giving a
            // snapshot with no entries.
            if (!inventory.isEmpty()) {
                try (PreparedStatement insertStmt = connection.prepareStatement(insertItemSql)) {
                    for (Map.Entry<Material, Integer> entry : inventory.entrySet()) {
                        insertStmt.setString(1, playerName);
                        insertStmt.setString(2, entry.getKey().name());
                        insertStmt.setInt(3, entry.getValue());
                        // Rows are batched and sent in one executeBatch call instead of one round
                        // trip per material.
                        insertStmt.addBatch();
                    }
                    insertStmt.executeBatch();
                }
            }
            connection.commit();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save inventory snapshot for " + playerName + ": " + e.getMessage());
            try {
                // Rollback is attempted only while a transaction is open; the failure may have
                // come from setAutoCommit itself.
                if (connection != null && !connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException rollbackEx) {
                plugin.getLogger().warning("Could not rollback inventory snapshot transaction: " + rollbackEx.getMessage());
            }
        } finally {
            try {
                // Auto-commit is restored in every outcome because the same connection serves
                // loadSnapshot and later saves.
                if (connection != null && !connection.getAutoCommit()) {
                    connection.setAutoCommit(true);
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to reset auto-commit for inventory snapshot database: " + e.getMessage());
            }
        }
    }

    public PlayerInventorySnapshot loadSnapshot(String playerName) {
        // Blank or null names return null before any query.
        if (connection == null || playerName == null || playerName.isBlank()) {
            return null;
        }

        // Case-insensitive match; the returned snapshot carries the name as passed in, so loading
        // "abc" for a row saved as "ABC" reports "abc".
        String metaSql = """
            SELECT player_uuid, last_updated
            FROM player_inventory_snapshot_meta
            WHERE player_name = ? COLLATE NOCASE
        """;
        String itemsSql = """
            SELECT material, quantity
            FROM player_inventory_snapshot_items
            WHERE player_name = ? COLLATE NOCASE
        """;

        try (PreparedStatement metaStmt = connection.prepareStatement(metaSql)) {
            metaStmt.setString(1, playerName);
            try (ResultSet metaRs = metaStmt.executeQuery()) {
                // Without a metadata row there is no snapshot at all, even if item rows exist.
                if (!metaRs.next()) {
                    return null;
                }

                String uuidString = metaRs.getString("player_uuid");
                String lastUpdated = metaRs.getString("last_updated");
                UUID playerUuid = null;
                // A missing or malformed UUID only logs a warning; the snapshot is still returned
                // with a null UUID.
                if (uuidString != null) {
                    try {
                        playerUuid = UUID.fromString(uuidString);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid UUID stored for " + playerName + ": " + uuidString);
                    }
                }

                Map<Material, Integer> inventory = new LinkedHashMap<>();
                try (PreparedStatement itemsStmt = connection.prepareStatement(itemsSql)) {
                    itemsStmt.setString(1, playerName);
                    try (ResultSet itemsRs = itemsStmt.executeQuery()) {
                        while (itemsRs.next()) {
                            String materialName = itemsRs.getString("material");
                            int quantity = itemsRs.getInt("quantity");
                            // Material.getMaterial returns null for names this server does not
                            // know, so such rows, like non-positive quantities, are skipped
                            // instead of failing the load.
                            Material material = Material.getMaterial(materialName);
                            if (material != null && quantity > 0) {
                                // merge adds to an existing count if a material appears more than
                                // once.
                                inventory.merge(material, quantity, Integer::sum);
                            }
                        }
                    }
                }

                return new PlayerInventorySnapshot(playerName, playerUuid, Collections.unmodifiableMap(inventory), lastUpdated);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load inventory snapshot for " + playerName + ": " + e.getMessage());
            // Any SQL error yields null, the same result as a player with no snapshot.
            return null;
        }
    }

    public void close() {
        if (connection == null) {
            return;
        }
        try {
            // A second call finds the connection already closed and does nothing; the field keeps
            // its reference.
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error closing inventory snapshot database: " + e.getMessage());
        }
    }

    private Map<Material, Integer> aggregateInventory(Player player) {
        Map<Material, Integer> aggregated = new LinkedHashMap<>();
        // Counts are summed per material across stacks, e.g. stacks of 64, 64 and 10 dirt become
        // one entry of 138; names, enchantments and other item meta are not kept.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            aggregated.merge(item.getType(), item.getAmount(), Integer::sum);
        }
        return aggregated;
    }

    /**
     * Read-only holder built by loadSnapshot, which passes an unmodifiable inventory map and the
     * stored timestamp text unparsed; the UUID may be null.
     */
    public static class PlayerInventorySnapshot {
        private final String playerName;
        private final UUID playerUuid;
        private final Map<Material, Integer> inventory;
        private final String lastUpdated;

        public PlayerInventorySnapshot(String playerName, UUID playerUuid, Map<Material, Integer> inventory, String lastUpdated) {
            this.playerName = playerName;
            this.playerUuid = playerUuid;
            this.inventory = inventory;
            this.lastUpdated = lastUpdated;
        }

        public String getPlayerName() {
            return playerName;
        }

        public UUID getPlayerUuid() {
            return playerUuid;
        }

        public Map<Material, Integer> getInventory() {
            return inventory;
        }

        public String getLastUpdated() {
            return lastUpdated;
        }
    }
}
