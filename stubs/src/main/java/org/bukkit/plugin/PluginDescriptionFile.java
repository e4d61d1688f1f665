// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): a plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e);
        }
        // Only the presence of name, main and version is checked; Bukkit also rejects a name with
        // disallowed characters and a main class inside the org.bukkit package.
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new InvalidDescriptionException("plugin.yml needs name, main and version");
        }
        this.values = new LinkedHashMap<>();
        map.forEach((k, v) -> values.put(String.valueOf(k), v));
    }

    /** A description made by the stand-in host for its own plugins. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.values = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main));
    }

    public String getName() {
        // Spaces are kept, whereas Bukkit replaces them with underscores in the name it returns.
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public String getDescription() {
        Object description = values.get("description");
        return description == null ? null : description.toString();
    }

    public String getWebsite() {
        Object website = values.get("website");
        return website == null ? null : website.toString();
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>(list("authors"));
        if (values.get("author") != null) {
            authors.add(0, values.get("author").toString());
        }
        return authors;
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    private List<String> list(String key) {
        List<String> list = new ArrayList<>();
        if (values.get(key) instanceof List<?> entries) {
            entries.forEach(e -> list.add(String.valueOf(e)));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (values.get("commands") instanceof Map<?, ?> map) {
            map.forEach((k, v) -> commands.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        return commands;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        // Raw maps keyed by permission name, where Bukkit returns parsed Permission objects.
        Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();
        if (values.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((k, v) -> permissions.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        return permissions;
    }
}
