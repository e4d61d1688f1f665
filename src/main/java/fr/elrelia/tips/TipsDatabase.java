package fr.elrelia.tips;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.database.DatabaseConnectionHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base SQLite de l'historique des astuces affichées à chaque joueur
 */
public class TipsDatabase {

    private static final String DATABASE_FILE = "tips.db";

    private final ElreLiaPlugin plugin;

    public TipsDatabase(ElreLiaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Crée la table player_tip_history (une ligne par joueur et par astuce)
     */
    public void initDatabase() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS player_tip_history (
                    player_id TEXT NOT NULL,
                    tip_id TEXT NOT NULL,
                    times_shown INTEGER NOT NULL DEFAULT 0,
                    last_shown INTEGER NOT NULL DEFAULT 0,
                    first_shown INTEGER NOT NULL DEFAULT 0,
                    UNIQUE (player_id, tip_id)
                )
                """);
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialize tips database: " + e.getMessage());
        }
    }

    /**
     * Nouvelle connexion à chaque appel ; l'appelant la ferme
     */
    public Connection getConnection() throws SQLException {
        return DatabaseConnectionHelper.createConnection(plugin, DATABASE_FILE);
    }
}
