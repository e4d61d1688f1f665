// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

public class YamlConfiguration extends FileConfiguration {
    /** Loads a file; a missing or unreadable file gives an empty configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }
}
