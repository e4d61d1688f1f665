// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): a section of a
// YAML configuration, read by dotted paths, falling back to the defaults (the jar's file) as Bukkit does.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    protected ConfigurationSection(FileConfiguration root, String path) {
        this.root = root == null ? (FileConfiguration) this : root;
        this.path = path;
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    public synchronized Object get(String key, Object def) {
        String[] parts = key.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                return def;
            }
            section = (ConfigurationSection) next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    public Object get(String key) {
        return get(key, getDefault(key));
    }

    private Object getDefault(String key) {
        ConfigurationSection defaults = root.getDefaults();
        return defaults == null || defaults == root ? null : defaults.get(fullPath(key), null);
    }

    public synchronized void set(String key, Object value) {
        String[] parts = key.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                next = new ConfigurationSection(root, section.fullPath(parts[i]));
                section.map.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection child = new ConfigurationSection(root, section.fullPath(last));
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
            section.map.put(last, child);
        } else {
            section.map.put(last, value);
        }
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public synchronized Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection child) {
                child.getKeys(true).forEach(k -> keys.add(key + "." + k));
            }
        });
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String key) {
        Object value = get(key, null);
        if (value instanceof ConfigurationSection section) {
            return section;
        }
        // Bukkit creates and stores a section at this path when only the defaults hold one; this
        // stub returns a new section that is never put into the map, so values set on it do not
        // reach this configuration or what toMap gives.
        return getDefault(key) instanceof ConfigurationSection ? new ConfigurationSection(root, fullPath(key)) : null;
    }

    public String getString(String key) {
        Object def = getDefault(key);
        return getString(key, def == null ? null : def.toString());
    }

    public String getString(String key, String def) {
        Object value = get(key, def);
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    public int getInt(String key) {
        return getInt(key, getDefault(key) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String key, int def) {
        return get(key, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String key, long def) {
        return get(key, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String key) {
        return getDouble(key, getDefault(key) instanceof Number n ? n.doubleValue() : 0);
    }

    public double getDouble(String key, double def) {
        return get(key, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, getDefault(key) instanceof Boolean b && b);
    }

    public boolean getBoolean(String key, boolean def) {
        return get(key, def) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        if (get(key) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null && !(value instanceof Map || value instanceof List)) {
                    list.add(value.toString());
                }
            }
        }
        return list;
    }

    /** This section as plain maps and lists, for writing. */
    public synchronized Map<String, Object> toMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((k, v) -> plain.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return plain;
    }
}
