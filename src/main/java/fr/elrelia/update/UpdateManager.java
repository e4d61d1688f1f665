package fr.elrelia.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Manages the complete update process: check, download, and install
 */
public class UpdateManager {
    
    private final JavaPlugin plugin;
    private final GitHubUpdateChecker updateChecker;
    private final File pluginsDirectory;
    /**
     * Written from async tasks and read from other threads, hence atomic references.
     */
    private final AtomicReference<GitHubUpdateChecker.ReleaseInfo> latestRelease = new AtomicReference<>();
    private final AtomicReference<String> pendingRestartVersion = new AtomicReference<>();
    /**
     * Volatile so the async tasks that clear it and callers of isDownloading() on other threads
     * see the latest value; check-and-set happens only while holding this object's monitor.
     */
    private volatile boolean isDownloading = false;
    
    // Constants
    private static final int TIMEOUT = 10000;
    private static final int BUFFER_SIZE = 8192;
    
    // Configuration flags
    private boolean autoUpdateEnabled = true;
    private boolean notifyEnabled = true;
    
    /**
     * Creates an update manager with default behavior (auto-update enabled)
     */
    public UpdateManager(JavaPlugin plugin, String owner, String repo) {
        this(plugin, owner, repo, true, true);
    }
    
    /**
     * Creates an update manager with custom configuration
     * 
     * @param plugin The plugin instance
     * @param owner GitHub repository owner
     * @param repo GitHub repository name
     * @param autoUpdate Enable automatic download when update is available
     * @param notify Enable notification when update is available
     */
    public UpdateManager(JavaPlugin plugin, String owner, String repo, boolean autoUpdate, boolean notify) {
        this.plugin = plugin;
        this.autoUpdateEnabled = autoUpdate;
        this.notifyEnabled = notify;

        // Determine effective current version (prefer JAR filename version if newer)
        String effectiveCurrentVersion = plugin.getDescription().getVersion();
        // The JAR filename version replaces the plugin.yml version only when it compares strictly
        // newer; a comparison that throws leaves the plugin.yml version in use.
        String jarFileVersion = extractVersionFromJarFileName(resolvePluginJarFileNameSafe(plugin));
        if (jarFileVersion != null) {
            try {
                if (GitHubUpdateChecker.compareVersions(jarFileVersion, effectiveCurrentVersion) > 0) {
                    plugin.getLogger().warning("Plugin.yml version ('" + effectiveCurrentVersion + "') differs from JAR filename version ('" + jarFileVersion + "'). Using JAR filename version for update checks.");
                    effectiveCurrentVersion = jarFileVersion;
                }
            } catch (Exception ignored) {}
        }

        this.updateChecker = new GitHubUpdateChecker(plugin, owner, repo, effectiveCurrentVersion);
        
        // Determine plugins directory - try multiple methods
        File pluginsDir = null;
        try {
            // toURI decodes percent-escapes in the location, so paths with spaces resolve to the
            // real directory.
            pluginsDir = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            plugin.getLogger().warning("Could not determine plugins directory from jar location");
        }
        
        // Fallback to server plugins folder
        if (pluginsDir == null) {
            // The data folder is plugins/<name>, so its parent is the plugins folder.
            pluginsDir = plugin.getDataFolder().getParentFile();
        }
        
        this.pluginsDirectory = pluginsDir;
        plugin.getLogger().info("Plugins directory set to: " + pluginsDirectory.getAbsolutePath());
    }

    /**
     * getFile() on JavaPlugin is protected, hence reflection; any failure falls back to the code
     * source location, then to null.
     */
    private static String resolvePluginJarFileNameSafe(JavaPlugin plugin) {
        try {
            Method method = JavaPlugin.class.getDeclaredMethod("getFile");
            method.setAccessible(true);
            Object result = method.invoke(plugin);
            if (result instanceof File) {
                return ((File) result).getName();
            }
        } catch (Throwable ignored) {}
        try {
            String pluginPath = plugin.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            return new File(pluginPath).getName();
        } catch (Throwable ignored) {}
        return null;
    }

    private static String extractVersionFromJarFileName(String jarFileName) {
        if (jarFileName == null) return null;
        // Match patterns like name-1.2.3.jar, with an optional -suffix or +suffix containing no dots
        Pattern p = Pattern.compile("-(\\d+\\.\\d+\\.\\d+(?:[-+][^\\.]+)?)\\.jar$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(jarFileName);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
    
    /**
     * Check for updates asynchronously
     */
    public void checkForUpdates() {
        // Runs off the main thread so the network request and any automatic download do not stall
        // the server.
        new BukkitRunnable() {
            @Override
            public void run() {
                GitHubUpdateChecker.ReleaseInfo release = updateChecker.getLatestRelease();
                
                if (release != null && release.isUpdateAvailable()) {
                    latestRelease.set(release);
                    
                    if (notifyEnabled) {
                        plugin.getLogger().info("A new version is available: " + release.getVersion() + 
                                " (current: " + updateChecker.getCurrentVersion() + ")");
                    }
                    
                    if (autoUpdateEnabled) {
                        plugin.getLogger().info("Auto-update is enabled. Downloading update...");
                        // The whole download and replacement runs inside this async task.
                        downloadAndInstallAutoUpdate(release);
                    } else if (notifyEnabled) {
                        plugin.getLogger().info("Auto-update is disabled. Use the web dashboard or API to download the update.");
                    }
                } else if (release != null && notifyEnabled) {
                    plugin.getLogger().info("You are running the latest version: " + updateChecker.getCurrentVersion());
                }
            }
        }.runTaskAsynchronously(plugin);
    }
    
    /**
     * Download and install update automatically
     */
    private void downloadAndInstallAutoUpdate(GitHubUpdateChecker.ReleaseInfo release) {
        // Locks the same monitor as the synchronized downloadAndInstallSpecificVersion, so the
        // automatic and manual paths cannot both start a download.
        synchronized (this) {
            if (isDownloading) {
                plugin.getLogger().warning("Update download already in progress");
                return;
            }
            isDownloading = true;
        }
        
        try {
            File tempFile = downloadUpdate(release);
            if (tempFile == null) {
                plugin.getLogger().severe("Failed to download update automatically");
                return;
            }
            
            if (replacePluginJar(tempFile, release.getVersion())) {
                pendingRestartVersion.set(release.getVersion());
                plugin.getLogger().info("======================================");
                plugin.getLogger().info("UPDATE DOWNLOADED SUCCESSFULLY!");
                plugin.getLogger().info("New version: " + release.getVersion());
                plugin.getLogger().info("A server restart is required to apply the update.");
                plugin.getLogger().info("======================================");
            } else {
                plugin.getLogger().severe("Failed to replace plugin JAR file during auto-update");
            }
        } finally {
            // Cleared on every exit, including the early return when the download fails.
            isDownloading = false;
        }
    }
    
    /**
     * Clean up old disabled plugin files
     * Can be called on plugin enable to ensure disabled files are removed
     */
    public void cleanupDisabledPluginFiles() {
        if (pluginsDirectory == null || !pluginsDirectory.exists()) {
            plugin.getLogger().warning("Plugins directory not found, cannot cleanup disabled files");
            return;
        }
        
        // Matches case-insensitively, so only jars whose name starts with "elrelia" are swept
        // after being renamed by replacePluginJar.
        File[] disabledFiles = pluginsDirectory.listFiles((dir, name) -> {
            String lowerName = name.toLowerCase();
            return lowerName.startsWith("elrelia") && lowerName.endsWith(".disabled");
        });
        
        // listFiles returns null when the directory cannot be read.
        if (disabledFiles == null || disabledFiles.length == 0) {
            plugin.getLogger().info("No disabled ElreLia files to cleanup");
            return;
        }
        
        int deleted = 0;
        for (File disabledFile : disabledFiles) {
            try {
                if (disabledFile.delete()) {
                    plugin.getLogger().info("Deleted disabled plugin file: " + disabledFile.getName());
                    deleted++;
                } else {
                    plugin.getLogger().warning("Failed to delete disabled plugin file: " + disabledFile.getName());
                }
            } catch (SecurityException e) {
                plugin.getLogger().warning("Security exception deleting " + disabledFile.getName() + ": " + e.getMessage());
            }
        }
        
        plugin.getLogger().info("Cleanup complete: " + deleted + "/" + disabledFiles.length + " disabled files removed");
    }
    
    /**
     * Get the latest release information
     */
    public GitHubUpdateChecker.ReleaseInfo getLatestRelease() {
        return latestRelease.get();
    }
    
    /**
     * Get the update checker instance
     */
    public GitHubUpdateChecker getUpdateChecker() {
        return updateChecker;
    }
    
    /**
     * Check if an update is available
     */
    public boolean isUpdateAvailable() {
        GitHubUpdateChecker.ReleaseInfo release = latestRelease.get();
        return release != null && release.isUpdateAvailable();
    }
    
    /**
     * Download and install the latest update
     */
    public void downloadAndInstallUpdate(Runnable onSuccess, Runnable onError) {
        GitHubUpdateChecker.ReleaseInfo release = latestRelease.get();
        
        if (release == null) {
            plugin.getLogger().warning("No release information available");
            // Called on the caller's thread, whereas callbacks after scheduling run on an async
            // task thread, not the main server thread.
            onError.run();
            return;
        }
        
        downloadAndInstallSpecificVersion(release, onSuccess, onError);
    }
    
    /**
     * Download and install a specific version
     */
    public synchronized void downloadAndInstallSpecificVersion(GitHubUpdateChecker.ReleaseInfo release, Runnable onSuccess, Runnable onError) {
        // Rejection runs onError immediately while this object's monitor is still held.
        if (isDownloading) {
            plugin.getLogger().warning("Update download already in progress");
            onError.run();
            return;
        }
        
        if (release == null) {
            plugin.getLogger().warning("No release information available");
            onError.run();
            return;
        }
        
        // The flag is set inside the monitor before the task is scheduled, so a second call that
        // arrives before the task starts is still rejected; only the async task clears it.
        isDownloading = true;
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    File tempFile = downloadUpdate(release);
                    if (tempFile == null) {
                        plugin.getLogger().severe("Failed to download update");
                        onError.run();
                        return;
                    }
                    
                    if (replacePluginJar(tempFile, release.getVersion())) {
                        pendingRestartVersion.set(release.getVersion());
                        plugin.getLogger().info("Update downloaded successfully. A server restart is required to apply version " + release.getVersion() + ".");
                        onSuccess.run();
                    } else {
                        plugin.getLogger().severe("Failed to replace plugin JAR file");
                        onError.run();
                    }
                } finally {
                    isDownloading = false;
                }
            }
        }.runTaskAsynchronously(plugin);
    }
    
    /**
     * Download the update JAR file
     */
    private File downloadUpdate(GitHubUpdateChecker.ReleaseInfo release) {
        // Create temporary file
        File tempFile = new File(pluginsDirectory, "elrelia-plugin-UPDATE.jar");
        try {
            String downloadUrl = release.getDownloadUrl();
            plugin.getLogger().info("Downloading from: " + downloadUrl);
            
            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Some hosts, GitHub's API among them, reject requests that carry no User-Agent.
            connection.setRequestProperty("User-Agent", "ElreLia-UpdateManager");
            
            // Delete if exists
            if (tempFile.exists()) {
                // The result is ignored; if deletion fails, FileOutputStream truncates the
                // existing file anyway.
                tempFile.delete();
            }
            
            // Download
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(tempFile)) {
                
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                long totalBytes = 0;
                
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                    
                    // Log progress whenever the total is a multiple of 800KB
                    if (totalBytes % (100 * BUFFER_SIZE) == 0) {
                        // Integer division: 819,200 bytes logs as "0 MB" and 1,638,400 as "1 MB".
                        plugin.getLogger().info("Downloaded: " + (totalBytes / 1024 / 1024) + " MB");
                    }
                }
                
                plugin.getLogger().info("Download completed: " + (totalBytes / 1024 / 1024) + " MB");
            }
            
            return tempFile;
            
        } catch (IOException e) {
            plugin.getLogger().severe("Download error: " + e.getMessage());
            e.printStackTrace();
            // A partial jar must not be loaded as a plugin at the next start
            tempFile.delete();
            return null;
        }
    }
    
    /**
     * Replace the current plugin JAR with the downloaded one
     * The old jar is renamed to .disabled, and the new jar is moved with a versioned filename.
     *
     * @return true if replacement was successful
     */
    private boolean replacePluginJar(File newJar, String targetVersion) {
        try {
            // Get the current plugin file
            File currentJar = resolvePluginJarFile();

            if (!currentJar.exists()) {
                plugin.getLogger().severe("Current plugin JAR not found: " + currentJar.getAbsolutePath());
                return false;
            }

            plugin.getLogger().info("Replacing plugin JAR at: " + currentJar.getAbsolutePath());

            // Create backups directory for safety
            File backupsDir = new File(pluginsDirectory, "elrelia-backups");
            // If the directory cannot be created, the backup copy below fails and is only logged.
            if (!backupsDir.exists() && !backupsDir.mkdirs()) {
                plugin.getLogger().warning("Could not create backups directory: " + backupsDir.getAbsolutePath());
            }

            // Create a backup of the current jar before modifying anything
            File backupJar = new File(backupsDir, currentJar.getName() + ".bak-" + System.currentTimeMillis());
            try {
                Files.copy(currentJar.toPath(), backupJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Backup created: " + backupJar.getAbsolutePath());
            } catch (IOException backupError) {
                plugin.getLogger().warning("Failed to create backup: " + backupError.getMessage());
                // continue anyway
            }

            // Compute target versioned filename based on target version
            File desiredJar = computeDesiredJarFile(currentJar, targetVersion);
            plugin.getLogger().info("Desired plugin JAR for next restart: " + desiredJar.getAbsolutePath());

            // If desired name is the same as the current one, the jar is overwritten in place
            boolean canChangeFilename = !desiredJar.getAbsolutePath().equals(currentJar.getAbsolutePath());

            // First, disable the old jar by renaming it
            File disabledCurrentJar = new File(currentJar.getParentFile(), currentJar.getName() + ".disabled");
            if (canChangeFilename) {
                try {
                    // The old jar is renamed to a name that no longer ends in .jar, so the server
                    // does not load the old and new copies side by side at the next start;
                    // cleanupDisabledPluginFiles removes it later.
                    Files.move(currentJar.toPath(), disabledCurrentJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("Disabled old plugin jar (renamed): " + disabledCurrentJar.getAbsolutePath());
                } catch (IOException renameError) {
                    plugin.getLogger().warning("Could not rename old jar (will overwrite in-place): " + renameError.getMessage());
                    // Falling back to in-place overwrite keeps exactly one loadable jar, because
                    // the old file still holds the current name.
                    canChangeFilename = false;
                }
            }

            // Move the newly downloaded jar to the desired versioned name (or in-place overwrite fallback)
            File targetJar = canChangeFilename ? desiredJar : currentJar;
            try {
                // With ATOMIC_MOVE the other options may be ignored, and whether an existing
                // target is replaced depends on the file system; any failure falls through to
                // copy-and-delete.
                Files.move(newJar.toPath(), targetJar.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException moveError) {
                // Fall back to copy and delete
                Files.copy(newJar.toPath(), targetJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                newJar.delete();
            }

            plugin.getLogger().info("Plugin JAR replaced successfully");
            return true;
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to replace plugin JAR: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Compute the desired versioned JAR file name for the updated plugin.
     * Examples (target version 1.0.4):
     * - current: elrelia-plugin-1.0.3.jar -> elrelia-plugin-1.0.4.jar
     * - current: elrelia-plugin.jar -> elrelia-plugin-1.0.4.jar
     */
    private File computeDesiredJarFile(File currentJar, String targetVersion) {
        // An empty or null version keeps the current name, which makes replacePluginJar overwrite
        // in place.
        if (targetVersion == null || targetVersion.isEmpty()) {
            return currentJar; // fallback keeps same name
        }
        String name = currentJar.getName();
        // Pattern: base name followed by -<version> optionally + allowed suffix, ending with .jar
        Pattern versioned = Pattern.compile("^(.*-)(\\d+\\.\\d+\\.\\d+(?:[-+][^.]*)?)\\.jar$", Pattern.CASE_INSENSITIVE);
        Matcher m = versioned.matcher(name);
        if (m.matches()) {
            String prefix = m.group(1); // includes trailing dash
            return new File(currentJar.getParentFile(), prefix + targetVersion + ".jar");
        }
        // If there's no version segment in current name, create one
        if (name.toLowerCase().endsWith(".jar")) {
            // Drops the last four characters, which are ".jar" in any letter case.
            String base = name.substring(0, name.length() - 4);
            return new File(currentJar.getParentFile(), base + "-" + targetVersion + ".jar");
        }
        // A name without a .jar ending gets the version and .jar appended, e.g. "plugin" becomes
        // "plugin-1.0.4.jar".
        return new File(currentJar.getParentFile(), name + "-" + targetVersion + ".jar");
    }

    /**
     * Resolve the plugin's physical JAR file location in a compatible way.
     */
    private File resolvePluginJarFile() {
        try {
            // Try JavaPlugin#getFile() via reflection
            Method method = JavaPlugin.class.getDeclaredMethod("getFile");
            method.setAccessible(true);
            Object result = method.invoke(plugin);
            if (result instanceof File) {
                return (File) result;
            }
        } catch (Throwable ignored) {
            // continue to fallback
        }
        // Fallback: resolve from ProtectionDomain
        try {
            String pluginPath = plugin.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            return new File(pluginPath);
        } catch (Throwable t) {
            // Last resort: assume same name in plugins folder
            return new File(pluginsDirectory, plugin.getName() + ".jar");
        }
    }

    /**
     * Get the version that is pending restart (if any)
     */
    public String getPendingRestartVersion() {
        // Set only after a successful replacement and never cleared here, so it stays set until
        // restart.
        return pendingRestartVersion.get();
    }
    
    /**
     * Check if a download is in progress
     */
    public boolean isDownloading() {
        // The value can change as soon as it is returned; callers should not treat it as a
        // reservation.
        return isDownloading;
    }
}
