package fr.elrelia.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.Plugin;

/**
 * Opens the plugin's SQLite databases, one file each in the plugin's data folder
 */
public final class DatabaseConnectionHelper {

    private DatabaseConnectionHelper() {
        // Utility class - prevent instantiation
    }

    /**
     * Opens a connection to the SQLite file of that name in the data folder (auto-commit on)
     */
    public static Connection createConnection(Plugin plugin, String fileName) throws SQLException {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, fileName).getAbsolutePath());
        connection.setAutoCommit(true);
        return connection;
    }
}
