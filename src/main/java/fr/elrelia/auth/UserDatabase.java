/*
 * Stores website accounts, a join/quit log and a per-player count of admin notifications, all
 * through one SQLite connection opened on users.db; the constructor creates the three tables if
 * they are missing. Every public method is synchronized on the instance, so calls from different
 * threads take turns on that single connection. Each password is stored as a PBKDF2-HMAC-SHA256
 * hash with its own random 16-byte salt, both in Base64, and authenticate recomputes the hash with
 * the stored salt before comparing. The account methods throw SQLException, while the log,
 * notification and close methods catch it, log a warning and return a fallback value.
 */
package fr.elrelia.auth;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.database.DatabaseConnectionHelper;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Base SQLite des comptes du site web (mot de passe salé et haché, compte Minecraft lié),
 * du journal des connexions et des notifications d'administration.
 * Utilisable depuis le thread principal, les tâches asynchrones et le serveur HTTP.
 */
public class UserDatabase {

    /**
     * A player may be notified while their stored count is below 3, so at most three times if each
     * notification is recorded through incrementAdminStartupNotificationCount.
     */
    private static final int ADMIN_NOTIFICATION_LIMIT = 3;
    /**
     * The iteration count is not stored with the hashes, so changing it makes every existing
     * password fail authenticate.
     */
    private static final int HASH_ITERATIONS = 65536;

    private final ElreLiaPlugin plugin;
    private final Connection connection;
    private final SecureRandom random = new SecureRandom();

    /**
     * Un compte du site web
     */
    public record User(int id, String username, String minecraftName) {
    }

    public UserDatabase(ElreLiaPlugin plugin) throws SQLException {
        this.plugin = plugin;
        // This connection stays open for the object's whole life and is released only by close.
        this.connection = DatabaseConnectionHelper.createConnection(plugin, "users.db");
        try (Statement stmt = connection.createStatement()) {
            // COLLATE NOCASE makes both the UNIQUE check and the username lookups ignore ASCII
            // case, so "Alex" and "alex" are the same account.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS users (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    username TEXT NOT NULL UNIQUE COLLATE NOCASE,
                    password_hash TEXT NOT NULL,
                    salt TEXT NOT NULL,
                    minecraft_name TEXT COLLATE NOCASE,
                    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                )
                """);
            // event_type holds whatever string logConnectionEvent receives;
            // calculatePlayTimeFromLogs treats "JOIN" as a session start and any other type as its
            // end.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS connection_log (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_name TEXT NOT NULL,
                    player_uuid TEXT NOT NULL,
                    event_type TEXT NOT NULL,
                    timestamp INTEGER NOT NULL
                )
                """);
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS admin_notifications (
                    player_uuid TEXT PRIMARY KEY,
                    count INTEGER NOT NULL DEFAULT 0
                )
                """);
        }
    }

    /**
     * Crée un compte ; null si le nom est déjà pris
     */
    public synchronized User createUser(String username, String password) throws SQLException {
        // A new salt for each account gives two accounts with the same password different hashes.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT OR IGNORE INTO users (username, password_hash, salt) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, username);
            stmt.setString(2, hash(password, salt));
            stmt.setString(3, Base64.getEncoder().encodeToString(salt));
            // INSERT OR IGNORE turns a UNIQUE clash on an existing name into zero affected rows
            // instead of an exception, and that is how a taken name returns null.
            if (stmt.executeUpdate() == 0) {
                return null;
            }
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                // The id is the new AUTOINCREMENT key; a new account has no Minecraft name yet.
                return keys.next() ? new User(keys.getInt(1), username, null) : null;
            }
        }
    }

    /**
     * @return le compte si le mot de passe est le bon, null sinon
     */
    public synchronized User authenticate(String username, String password) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT id, username, password_hash, salt, minecraft_name FROM users WHERE username = ?")) {
            stmt.setString(1, username);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // The salt and iteration count are the same as in createUser, so the right
                // password gives exactly the stored Base64 string.
                String expected = hash(password, Base64.getDecoder().decode(rs.getString("salt")));
                // MessageDigest.isEqual does not stop at the first byte that differs, so the time
                // taken does not reveal how many leading characters match.
                boolean valid = MessageDigest.isEqual(expected.getBytes(), rs.getString("password_hash").getBytes());
                return valid ? new User(rs.getInt("id"), rs.getString("username"), rs.getString("minecraft_name")) : null;
            }
        }
    }

    public synchronized User getUser(int id) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("SELECT id, username, minecraft_name FROM users WHERE id = ?")) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? new User(rs.getInt("id"), rs.getString("username"), rs.getString("minecraft_name")) : null;
            }
        }
    }

    /**
     * Lie un compte du site au nom Minecraft
     */
    public synchronized boolean linkMinecraftAccount(int userId, String minecraftName) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("UPDATE users SET minecraft_name = ? WHERE id = ?")) {
            stmt.setString(1, minecraftName);
            stmt.setInt(2, userId);
            // Returns false only when no account has that id. The name is not checked against
            // other accounts, so more than one account can hold it.
            return stmt.executeUpdate() > 0;
        }
    }

    public synchronized boolean hasMinecraftAccount(String minecraftName) {
        // The column's NOCASE collation makes this match ignore case, and an SQL error counts as
        // no account.
        try (PreparedStatement stmt = connection.prepareStatement("SELECT 1 FROM users WHERE minecraft_name = ?")) {
            stmt.setString(1, minecraftName);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to check website account of " + minecraftName + ": " + e.getMessage());
            return false;
        }
    }

    public synchronized void logConnectionEvent(String playerName, UUID playerUuid, String eventType) {
        try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO connection_log (player_name, player_uuid, event_type, timestamp) VALUES (?, ?, ?, ?)")) {
            stmt.setString(1, playerName);
            stmt.setString(2, playerUuid.toString());
            stmt.setString(3, eventType);
            // The time is in milliseconds since the epoch, the unit that calculatePlayTimeFromLogs
            // subtracts.
            stmt.setLong(4, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to log connection of " + playerName + ": " + e.getMessage());
        }
    }

    /**
     * Temps de jeu en secondes d'après les paires JOIN/QUIT ; une session ouverte compte jusqu'à maintenant
     */
    public synchronized long calculatePlayTimeFromLogs(UUID playerUuid) {
        long totalMillis = 0;
        long joinedAt = -1;
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT event_type, timestamp FROM connection_log WHERE player_uuid = ? ORDER BY timestamp, id")) {
            stmt.setString(1, playerUuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // A JOIN while a session is already open replaces its start and drops the
                    // earlier unclosed session; a non-JOIN event with no open session is ignored.
                    if ("JOIN".equals(rs.getString("event_type"))) {
                        joinedAt = rs.getLong("timestamp");
                    } else if (joinedAt >= 0) {
                        // Example: JOIN at 1000 and QUIT at 61000 add 60000 ms.
                        totalMillis += rs.getLong("timestamp") - joinedAt;
                        joinedAt = -1;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to compute play time of " + playerUuid + ": " + e.getMessage());
            return 0;
        }
        // A final JOIN with no later event counts up to now; a join 90000 ms ago adds 90000 ms.
        if (joinedAt >= 0) {
            totalMillis += System.currentTimeMillis() - joinedAt;
        }
        // Integer division drops the remainder, so 61999 ms gives 61 seconds.
        return totalMillis / 1000L;
    }

    public synchronized boolean shouldNotifyAdmin(String playerUuid) {
        try (PreparedStatement stmt = connection.prepareStatement("SELECT count FROM admin_notifications WHERE player_uuid = ?")) {
            stmt.setString(1, playerUuid);
            try (ResultSet rs = stmt.executeQuery()) {
                // A missing row means the player was never counted, which also allows a
                // notification.
                return !rs.next() || rs.getInt("count") < ADMIN_NOTIFICATION_LIMIT;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to read admin notifications: " + e.getMessage());
            // A read error answers false, the same as reaching the limit.
            return false;
        }
    }

    public synchronized void incrementAdminStartupNotificationCount(String playerUuid) {
        // This upsert inserts count 1 on the first call, and later calls add 1 to the row keyed by
        // player_uuid.
        try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO admin_notifications (player_uuid, count) VALUES (?, 1) "
                    + "ON CONFLICT(player_uuid) DO UPDATE SET count = count + 1")) {
            stmt.setString(1, playerUuid);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count admin notification: " + e.getMessage());
        }
    }

    public synchronized void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close user database: " + e.getMessage());
        }
    }

    private static String hash(String password, byte[] salt) {
        try {
            // 256 is the derived key length in bits: 32 bytes, which Base64 turns into 44
            // characters with padding.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            // Wrapping the checked error means createUser and authenticate only see an unchecked
            // exception if the JVM cannot provide PBKDF2WithHmacSHA256.
            throw new IllegalStateException("Cannot hash password", e);
        }
    }
}
