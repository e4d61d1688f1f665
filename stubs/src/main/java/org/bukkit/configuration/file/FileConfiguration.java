// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration): a configuration
// saved to and loaded from YAML text (SnakeYAML, as Bukkit uses).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private FileConfiguration defaults;

    protected FileConfiguration() {
        super(null, "");
    }

    public FileConfigurationOptions options() {
        return options;
    }

    public FileConfiguration getDefaults() {
        return defaults;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void loadFromString(String contents) {
        Object loaded = new Yaml().load(contents);
        map.clear();
        // A document whose top level is not a map leaves this configuration empty, where Bukkit
        // throws InvalidConfigurationException; malformed YAML throws SnakeYAML's own exception
        // here instead.
        if (loaded instanceof Map<?, ?> values) {
            values.forEach((k, v) -> set(String.valueOf(k), v));
        }
    }

    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        dumper.setAllowUnicode(true);
        Map<String, Object> plain = toMap();
        return plain.isEmpty() ? "" : new Yaml(dumper).dump(plain);
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    public static class FileConfigurationOptions {
        public char pathSeparator() {
            // Fixed at '.', with no setter as Bukkit has.
            return '.';
        }
    }
}
