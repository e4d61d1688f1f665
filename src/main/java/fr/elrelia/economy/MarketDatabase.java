/*
 * Stores the dynamic market in a SQLite file opened through DatabaseConnectionHelper: one row per
 * material holds its stock and base buy and sell prices, and a second table logs player
 * transactions. initDatabase must run first, because it opens the single shared connection and
 * creates the tables that the other methods query; close releases that connection.
 * recordTransaction also moves the material's stock, while recordGenericTransaction only logs.
 * Every method catches SQLException, logs a warning and, where a value is expected, returns a
 * fixed fallback: stock 1000, prices 100/50, zero counts or empty collections.
 */
package fr.elrelia.economy;

import fr.elrelia.database.DatabaseConnectionHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

/**
 * Gère la base de données SQLite pour le marché dynamique
 */
public class MarketDatabase {

    /**
     * Owning plugin, passed to the connection helper and used for every log line.
     */
    private final Plugin plugin;
    /**
     * Single connection shared by all statements; it is null until initDatabase opens it and is
     * released by close.
     */
    private Connection connection;

    public MarketDatabase(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Initialise la base de données et crée les tables
     */
    public void initDatabase() {
        // A failure is logged and not rethrown, so startup carries on. If opening fails,
        // connection keeps its previous value, which is null on a first call; if table creation
        // fails, the connection stays open.
        try {
            connection = DatabaseConnectionHelper.createConnection(plugin, "market.db");

            // Tables are created right after opening so that later statements find them. CREATE
            // TABLE IF NOT EXISTS makes this repeatable on every restart without touching existing
            // rows.
            createTables();
            plugin.getLogger().info("Market database initialized successfully");

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize market database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Crée les tables nécessaires
     */
    private void createTables() throws SQLException {
        // Table des articles du marché
        String marketInventory = """
                CREATE TABLE IF NOT EXISTS market_inventory (
                    material VARCHAR(50) PRIMARY KEY,
                    quantity INTEGER NOT NULL DEFAULT 1000,
                    base_buy_price REAL NOT NULL,
                    base_sell_price REAL NOT NULL,
                    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                )
                """;

        // Table des transactions
        String transactions = """
                CREATE TABLE IF NOT EXISTS transactions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid VARCHAR(36) NOT NULL,
                    player_name VARCHAR(16) NOT NULL,
                    material VARCHAR(50) NOT NULL,
                    quantity INTEGER NOT NULL,
                    transaction_type VARCHAR(4) NOT NULL,
                    price_per_unit REAL NOT NULL,
                    total_price REAL NOT NULL,
                    timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                )
                """;

        // Table des statistiques
        String statistics = """
                CREATE TABLE IF NOT EXISTS market_statistics (
                    date DATE NOT NULL,
                    material VARCHAR(50) NOT NULL,
                    total_bought INTEGER DEFAULT 0,
                    total_sold INTEGER DEFAULT 0,
                    avg_buy_price REAL DEFAULT 0,
                    avg_sell_price REAL DEFAULT 0,
                    PRIMARY KEY (date, material)
                )
                """;

        // All three DDL statements share one Statement. If one throws, the later ones are skipped
        // and the exception propagates to initDatabase.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(marketInventory);
            stmt.execute(transactions);
            stmt.execute(statistics);
        }
    }

    /**
     * Initialise un article dans le marché
     */
    public void initializeMaterial(Material material, double baseBuyPrice, double baseSellPrice) {
        // INSERT OR IGNORE leaves an existing row untouched, so restarts keep the current stock
        // and the prices already stored. A new base price for a material that is already known
        // therefore has no effect here. New rows start with a stock of 1000.
        String sql = """
                INSERT OR IGNORE INTO market_inventory (material, quantity, base_buy_price, base_sell_price)
                VALUES (?, 1000, ?, ?)
                """;

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // The enum constant name, for example DIAMOND, is the key that every other lookup in
            // this class uses.
            pstmt.setString(1, material.name());
            pstmt.setDouble(2, baseBuyPrice);
            pstmt.setDouble(3, baseSellPrice);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to initialize material " + material.name() + ": " + e.getMessage());
        }
    }

    /**
     * Enregistre une transaction
     */
    public void recordTransaction(String playerUuid, String playerName, Material material,
            int quantity, String type, double pricePerUnit, double totalPrice) {
        String sql = """
                INSERT INTO transactions (player_uuid, player_name, material, quantity, transaction_type, price_per_unit, total_price)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """;

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerUuid);
            pstmt.setString(2, playerName);
            pstmt.setString(3, material.name());
            pstmt.setInt(4, quantity);
            pstmt.setString(5, type);
            pstmt.setDouble(6, pricePerUnit);
            pstmt.setDouble(7, totalPrice);
            // The timestamp comes from the column default, the current UTC time as SQLite text;
            // getRecentVolume filters on it and getTransactionHistory sorts on it.
            pstmt.executeUpdate();

            // After the insert, the stock is adjusted. An exception from that update is caught
            // below and reported with the same "Failed to record transaction" warning.
            plugin.getLogger().info("Transaction recorded: " + playerName + " " + type + "S " + quantity + "x "
                    + material.name() + " for " + totalPrice);

            // Mettre à jour le stock du marché
            updateMarketInventory(material, quantity, type);

        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to record transaction: " + e.getMessage());
        }
    }

    /**
     * Enregistre une transaction générique (BUY / SELL / etc.).
     * Ne modifie PAS l'inventaire de marché. Le champ `material` de la base est
     * une VARCHAR, donc il accepte aussi des valeurs non-enum.
     */
    public void recordGenericTransaction(String playerUuid, String playerName, String material,
            int quantity, String type, double pricePerUnit, double totalPrice) {
        // Same insert as recordTransaction, except material is a free string and no stock update
        // follows, so these rows never change market_inventory.
        String sql = """
                INSERT INTO transactions (player_uuid, player_name, material, quantity, transaction_type, price_per_unit, total_price)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """;

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerUuid);
            pstmt.setString(2, playerName);
            pstmt.setString(3, material);
            pstmt.setInt(4, quantity);
            pstmt.setString(5, type);
            pstmt.setDouble(6, pricePerUnit);
            pstmt.setDouble(7, totalPrice);
            pstmt.executeUpdate();

            plugin.getLogger().info("Generic transaction recorded: " + playerName + " " + type + " "
                    + material + " (qty=" + quantity + ") for " + totalPrice);

        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to record generic transaction: " + e.getMessage());
        }
    }

    /**
     * Met à jour le stock du marché après une transaction
     */
    private void updateMarketInventory(Material material, int quantity, String type) throws SQLException {
        String sql;
        // Only the exact string "BUY" lowers the stock; "SELL" or any other type raises it.
        // Example: a SELL of 64 on a row holding 1000 leaves 1064. A material without a row
        // matches nothing, so nothing changes.
        if (type.equals("BUY")) {
            // Le joueur achète --> diminue le stock
            sql = "UPDATE market_inventory SET quantity = quantity - ?, last_updated = CURRENT_TIMESTAMP WHERE material = ?";
        } else {
            // Le joueur vend --> augmente le stock
            sql = "UPDATE market_inventory SET quantity = quantity + ?, last_updated = CURRENT_TIMESTAMP WHERE material = ?";
        }

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setInt(1, quantity);
            pstmt.setString(2, material.name());
            pstmt.executeUpdate();
        }
    }

    /**
     * Récupère la quantité actuelle dans le marché
     */
    public int getMarketQuantity(Material material) {
        String sql = "SELECT quantity FROM market_inventory WHERE material = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, material.name());
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt("quantity");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get market quantity: " + e.getMessage());
        }

        // Fallback when the material has no row or the query fails; it equals the stock that
        // initializeMaterial inserts.
        return 1000; // Valeur par défaut
    }

    /**
     * Récupère les prix de base d'un article
     */
    public double[] getBasePrices(Material material) {
        String sql = "SELECT base_buy_price, base_sell_price FROM market_inventory WHERE material = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, material.name());
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                // Index 0 is the buy price and index 1 the sell price, the same order in which
                // initializeMaterial takes them.
                return new double[] { rs.getDouble("base_buy_price"), rs.getDouble("base_sell_price") };
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get base prices: " + e.getMessage());
        }

        // Fallback of buy 100 and sell 50 for materials without a row or when the query fails.
        return new double[] { 100, 50 }; // Valeur par défaut
    }

    /**
     * Récupère les articles du marché
     */
    public List<Material> getMarketMaterials() {
        List<Material> materials = new ArrayList<>();
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT material FROM market_inventory ORDER BY material")) {
            while (rs.next()) {
                // Stored names that do not resolve to a Material constant give null and are
                // skipped, so the list can be shorter than the table. Order is alphabetical by
                // stored name.
                Material material = Material.getMaterial(rs.getString("material"));
                if (material != null) {
                    materials.add(material);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to list market materials: " + e.getMessage());
        }
        return materials;
    }

    /**
     * Récupère le volume de transactions récent
     */
    public Map<String, Integer> getRecentVolume(Material material) {
        // Both the timestamp column and datetime('now', '-1 day') are UTC text in the form
        // YYYY-MM-DD HH:MM:SS, so the string comparison keeps the last 24 hours.
        String sql = """
                SELECT transaction_type, SUM(quantity) as total
                FROM transactions
                WHERE material = ? AND timestamp > datetime('now', '-1 day')
                GROUP BY transaction_type
                """;

        Map<String, Integer> volume = new HashMap<>();
        // Both keys are seeded with 0 so that callers always find BUY and SELL, even with no
        // recent rows. Any other stored type, such as one from a generic transaction with the same
        // material name, adds its own key.
        volume.put("BUY", 0);
        volume.put("SELL", 0);

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, material.name());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                // Example: three SELL rows of 10, 20 and 5 within the day produce one group that
                // overwrites SELL with 35.
                volume.put(rs.getString("transaction_type"), rs.getInt("total"));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get recent volume: " + e.getMessage());
        }

        return volume;
    }

    /**
     * Récupère l'historique des transactions d'un joueur
     */
    public List<Map<String, Object>> getTransactionHistory(String playerUuid, int limit, int offset) {
        // Newest first, in pages: a limit of 10 with an offset of 20 returns the player's 21st to
        // 30th most recent rows.
        String sql = """
                SELECT * FROM transactions
                WHERE player_uuid = ?
                ORDER BY timestamp DESC
                LIMIT ? OFFSET ?
                """;

        List<Map<String, Object>> transactions = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerUuid);
            pstmt.setInt(2, limit);
            pstmt.setInt(3, offset);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                // Each row becomes a map keyed by column name; the timestamp stays as the stored
                // text.
                Map<String, Object> transaction = new HashMap<>();
                transaction.put("id", rs.getInt("id"));
                transaction.put("player_uuid", rs.getString("player_uuid"));
                transaction.put("player_name", rs.getString("player_name"));
                transaction.put("material", rs.getString("material"));
                transaction.put("quantity", rs.getInt("quantity"));
                transaction.put("transaction_type", rs.getString("transaction_type"));
                transaction.put("price_per_unit", rs.getDouble("price_per_unit"));
                transaction.put("total_price", rs.getDouble("total_price"));
                transaction.put("timestamp", rs.getString("timestamp"));
                transactions.add(transaction);
            }
            plugin.getLogger().info("Retrieved " + transactions.size() + " transactions for player " + playerUuid);
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get transaction history: " + e.getMessage());
        }

        return transactions;
    }

    /**
     * Compte le nombre total de transactions d'un joueur
     */
    public int getTransactionCount(String playerUuid) {
        // Pairs with getTransactionHistory for paging, for example 45 rows at 10 per page make 5
        // pages. It returns 0 if the query fails.
        String sql = "SELECT COUNT(*) as count FROM transactions WHERE player_uuid = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerUuid);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt("count");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to get transaction count: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Ferme la connexion à la base de données
     */
    public void close() {
        try {
            // The null check covers an initDatabase that never opened a connection, and the
            // isClosed check makes repeated calls harmless.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Market database closed");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close database: " + e.getMessage());
        }
    }
}
