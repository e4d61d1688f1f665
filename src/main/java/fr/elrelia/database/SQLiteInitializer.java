package fr.elrelia.database;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configures a writable temporary directory for the SQLite JDBC driver
 * in the plugin's data folder, so that the driver can extract and load
 * its native library there.
 */
public final class SQLiteInitializer {
    
    private static final String SQLITE_TEMP_DIR_PROPERTY = "org.sqlite.tmpdir";
    private static final Logger LOGGER = Logger.getLogger(SQLiteInitializer.class.getName());
    /**
     * Volatile so the unsynchronized fast-path check sees a value written inside the lock by
     * another thread.
     */
    private static volatile boolean initialized = false;
    private static final Object lock = new Object();
    
    private SQLiteInitializer() {
        // Utility class - prevent instantiation
    }
    
    /**
     * Initializes the SQLite temporary directory in the plugin's data folder.
     * This should be called before any SQLite database connections are established.
     * 
     * <p>The method:
     * <ul>
     *   <li>Creates a "native" subdirectory in the plugin data folder</li>
     *   <li>Sets the org.sqlite.tmpdir system property to this directory</li>
     *   <li>Cleans up stale lock files from previous runs</li>
     *   <li>Verifies write permissions in the target directory</li>
     * </ul>
     * 
     * @param pluginDataFolder the plugin's data folder
     */
    public static void initialize(File pluginDataFolder) {
        if (initialized) {
            return;
        }
        
        // Checked again under the lock so two threads that both pass the first check still
        // configure the directory only once.
        synchronized (lock) {
            if (initialized) {
                return;
            }
            
            // Check if the property is already set (e.g., by user or previous initialization)
            String existingDir = System.getProperty(SQLITE_TEMP_DIR_PROPERTY);
            // An empty property counts as unset and gets replaced.
            if (existingDir != null && !existingDir.isEmpty()) {
                LOGGER.info("SQLite temp directory already configured: " + existingDir);
                // Even if already set, clean up potential lock files, in this plugin's own folder only
                if (new File(existingDir).getAbsoluteFile().toPath().startsWith(pluginDataFolder.getAbsoluteFile().toPath())) {
                    // Path.startsWith compares whole name elements, so a sibling folder whose name
                    // merely begins with the plugin folder's name does not match. Directories
                    // outside the plugin folder are never cleaned.
                    cleanupLockFiles(new File(existingDir));
                }
                initialized = true;
                return;
            }
            
            // Try multiple locations for the temp directory in order of preference
            File tempDir = configureTempDirectory(pluginDataFolder);
            if (tempDir != null) {
                LOGGER.info("SQLite native library directory configured: " + tempDir.getAbsolutePath());
            }
            
            // This is set even when no candidate directory worked, so a failed setup is not
            // retried by later calls in the same JVM.
            initialized = true;
        }
    }
    
    /**
     * Configures the SQLite temporary directory using the most suitable location.
     * 
     * @param pluginDataFolder the plugin's data folder
     * @return the configured directory, or null if configuration failed
     */
    private static File configureTempDirectory(File pluginDataFolder) {
        // Try locations in order of preference
        File[] candidates = {
            new File(pluginDataFolder, "native"),
            pluginDataFolder
        };
        
        // The "native" subfolder is tried first and the data folder itself second. The first
        // candidate that passes every check is used.
        for (File candidate : candidates) {
            if (tryConfigureDirectory(candidate)) {
                return candidate;
            }
        }
        
        LOGGER.warning("Could not configure SQLite temp directory in plugin folder. " +
            "Ensure the plugin data folder is writable: " + pluginDataFolder.getAbsolutePath());
        return null;
    }
    
    /**
     * Attempts to configure a directory as the SQLite temp directory.
     * 
     * @param directory the directory to configure
     * @return true if successfully configured, false otherwise
     */
    private static boolean tryConfigureDirectory(File directory) {
        // Every failure returns false instead of throwing, so the caller can move on to the next
        // candidate.
        try {
            // Create directory if it doesn't exist
            if (!directory.exists() && !directory.mkdirs()) {
                LOGGER.fine("Could not create directory: " + directory.getAbsolutePath());
                return false;
            }
            
            // Verify it's actually a directory
            if (!directory.isDirectory()) {
                LOGGER.fine("Path is not a directory: " + directory.getAbsolutePath());
                return false;
            }
            
            // Verify write permissions by attempting to create a test file
            File testFile = new File(directory, ".sqlite-write-test-" + System.currentTimeMillis());
            try {
                if (!testFile.createNewFile()) {
                    LOGGER.fine("Could not create test file in: " + directory.getAbsolutePath());
                    return false;
                }
                // Clean up test file
                if (!testFile.delete()) {
                    // A leftover test file does not fail the check, because the write already
                    // succeeded.
                    LOGGER.fine("Could not delete test file in: " + directory.getAbsolutePath());
                }
            } catch (IOException e) {
                LOGGER.fine("Write test failed for: " + directory.getAbsolutePath() + " - " + e.getMessage());
                return false;
            }
            
            // Clean up stale lock files from previous runs before setting the property
            cleanupLockFiles(directory);
            
            // Set the system property
            System.setProperty(SQLITE_TEMP_DIR_PROPERTY, directory.getAbsolutePath());
            LOGGER.info("Set " + SQLITE_TEMP_DIR_PROPERTY + " to: " + directory.getAbsolutePath());
            return true;
            
        } catch (SecurityException e) {
            LOGGER.fine("Security exception for directory: " + directory.getAbsolutePath() + " - " + e.getMessage());
            return false;
        } catch (Exception e) {
            LOGGER.fine("Unexpected error for directory: " + directory.getAbsolutePath() + " - " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Removes stale lock files and old extracted native libraries
     * from the SQLite temporary directory.
     * 
     * @param directory the directory to clean up
     */
    private static void cleanupLockFiles(File directory) {
        // Missing paths and paths that are not directories are skipped quietly.
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }
        
        // In the name filter && binds tighter than ||. Any .lck file matches, but a native library
        // must also start with "sqlite-".
        try {
            // Lock files and extracted SQLite native libraries
            File[] lockFiles = directory.listFiles((dir, name) -> 
                name.endsWith(".lck") || 
                name.startsWith("sqlite-") && (name.endsWith(".so") || name.endsWith(".dll") || name.endsWith(".dylib"))
            );
            
            // listFiles returns null on an I/O error, and then nothing is cleaned.
            if (lockFiles != null) {
                int cleaned = 0;
                for (File lockFile : lockFiles) {
                    try {
                        // Lock files always go; native libraries only once older than a day
                        boolean shouldDelete = lockFile.getName().endsWith(".lck")
                                || System.currentTimeMillis() - lockFile.lastModified() > 86400000L;
                        // 86400000 ms is 24 hours, so a native library extracted less than a day
                        // ago is kept. A failed delete is simply not counted.
                        if (shouldDelete && lockFile.delete()) {
                            cleaned++;
                        }
                    } catch (Exception e) {
                        // Ignore individual file deletion errors
                    }
                }
                if (cleaned > 0) {
                    LOGGER.info("Cleaned up " + cleaned + " SQLite temporary file(s) from " + directory.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // Log but don't fail - this is a cleanup operation
            LOGGER.log(Level.FINE, "Error cleaning up lock files in " + directory.getAbsolutePath(), e);
        }
    }
    
    /**
     * Checks if the SQLite temp directory has been initialized.
     * 
     * @return true if initialized, false otherwise
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
