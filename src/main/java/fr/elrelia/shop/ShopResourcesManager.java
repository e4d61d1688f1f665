/*
 * Keeps admin-added shop resources in their own SQLite table and turns them into ShopItem entries
 * for the RESOURCES category. initDatabase must run first, because it opens the single connection
 * that addResource, listResources, removeResource and close all use. Those methods are
 * synchronized on the instance, so calls from different threads never use the connection at the
 * same time. getResourcesForCategory reads through listResources and prices each row from the
 * current market buy price.
 */
package fr.elrelia.shop;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.database.DatabaseConnectionHelper;
import fr.elrelia.economy.DynamicPricing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Ressources personnalisées du shop (catégorie RESOURCES), ajoutées par les admins
 */
public class ShopResourcesManager {

    private final ElreLiaPlugin plugin;
    private final DynamicPricing pricing;
    /**
     * Set by initDatabase and kept open until close. It stays null if opening fails, and the query
     * methods need it to be set.
     */
    private Connection connection;

    public ShopResourcesManager(ElreLiaPlugin plugin, DynamicPricing pricing) {
        this.plugin = plugin;
        this.pricing = pricing;
    }

    public synchronized void initDatabase() {
        try {
            connection = DatabaseConnectionHelper.createConnection(plugin, "shop_resources.db");
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS custom_resources (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        material TEXT NOT NULL,
                        display_name TEXT NOT NULL,
                        quantity INTEGER NOT NULL
                    )
                    """);
            }
        } catch (SQLException e) {
            // The error is logged, not thrown, so plugin startup carries on without this table.
            plugin.getLogger().severe("Failed to initialize shop resources database: " + e.getMessage());
        }
    }

    /**
     * Les ressources personnalisées (jamais null, par ordre d'ajout), au prix du marché comme les ressources de la semaine
     */
    public List<ShopItem> getResourcesForCategory(ShopCategory category) {
        List<ShopItem> items = new ArrayList<>();
        // Any other category gets an empty list, never null.
        if (category != ShopCategory.RESOURCES) {
            return items;
        }
        for (Map<String, Object> resource : listResources()) {
            // A stored material name that matches no Material skips that row instead of failing
            // the whole list.
            Material material = Material.getMaterial((String) resource.get("material"));
            if (material == null) {
                continue;
            }
            // The price is the per-unit buy price times the quantity: 32 units at 0.5 each cost
            // 16.0. The label gains " (x32)" only when the quantity is above 1.
            int quantity = (int) resource.get("quantity");
            String name = (String) resource.get("displayName");
            items.add(new ShopItem(material, new HashMap<>(), pricing.getBuyPrice(material) * quantity,
                name + (quantity > 1 ? " (x" + quantity + ")" : ""), quantity,
                ImageMapper.getImageUrl(material), plugin.getMessageService()));
        }
        return items;
    }

    public synchronized int addResource(Material material, String displayName, int quantity) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO custom_resources (material, display_name, quantity) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, material.name());
            stmt.setString(2, displayName);
            stmt.setInt(3, quantity);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                // Returns the AUTOINCREMENT id of the new row, or -1 when the driver reports no
                // generated key.
                return keys.next() ? keys.getInt(1) : -1;
            }
        }
    }

    public synchronized List<Map<String, Object>> listResources() {
        List<Map<String, Object>> resources = new ArrayList<>();
        // Ordered by id, so resources come back in the order they were added. On an SQL error the
        // rows read so far are returned and the error is logged.
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT id, material, display_name, quantity FROM custom_resources ORDER BY id")) {
            while (rs.next()) {
                Map<String, Object> resource = new LinkedHashMap<>();
                resource.put("id", rs.getInt("id"));
                resource.put("material", rs.getString("material"));
                resource.put("displayName", rs.getString("display_name"));
                resource.put("quantity", rs.getInt("quantity"));
                resources.add(resource);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to list shop resources: " + e.getMessage());
        }
        return resources;
    }

    public synchronized boolean removeResource(int id) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM custom_resources WHERE id = ?")) {
            stmt.setInt(1, id);
            // True only when a row with that id existed and was deleted. An unknown id gives
            // false.
            return stmt.executeUpdate() > 0;
        }
    }

    /**
     * Closes the database connection (plugin disabled)
     */
    public synchronized void close() {
        try {
            // A null or already closed connection is left alone, so close can run before init or
            // more than once.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close shop resources database: " + e.getMessage());
        }
    }
}
