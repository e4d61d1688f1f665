/*
 * Keeps a map from lowercased plugin names and aliases to registry entries. The map is seeded at
 * construction with a fixed set of known plugins, then overlaid from a JSON cache file in the
 * plugin's data folder. fetchFromRemote downloads the same JSON shape on an asynchronous scheduler
 * task, merges version, download and repository fields into entries that already exist, and
 * rewrites the cache from the merged map. The query methods walk the server's loaded plugins, look
 * each one up by name or alias, and build InstalledPlugin records. The registry map and
 * lastFetchTime are shared between the caller's thread and that async task.
 */
package fr.elrelia.plugins;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Service to manage the plugin registry.
 * Fetches from a remote API or uses built-in registry.
 */
public class PluginRegistryService {

    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Each entry is stored under its lowercased name and under every lowercased alias, so several
     * keys point at the same object and values() yields that object more than once. A later put
     * with an equal key replaces the earlier entry.
     */
    private final Map<String, PluginRegistryEntry> registry = new ConcurrentHashMap<>();
    private final Path cacheFile;
    /**
     * Null or empty makes fetchFromRemote return without any request.
     */
    private String remoteServiceUrl;
    /**
     * Starting at 0 means the first fetchFromRemote call always passes the age check. It is set
     * only after a successful remote parse, so after a failure the next call tries again.
     */
    private long lastFetchTime = 0;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long CACHE_DURATION_MS = 3600000; // 1 hour

    /**
     * The name, aliases, resource id and category are fixed at construction. The three mutable
     * fields stay null until JSON from the cache or the remote service sets them.
     */
    public static class PluginRegistryEntry {
        private final String name;
        private final String[] aliases;
        private final String spigotResourceId;
        private final String category;
        private String latestVersion;
        private String downloadUrl;
        private String githubRepo;

        public PluginRegistryEntry(String name, String[] aliases, String spigotResourceId, String category) {
            this.name = name;
            this.aliases = aliases;
            this.spigotResourceId = spigotResourceId;
            this.category = category;
        }

        public String getName() { return name; }
        public String[] getAliases() { return aliases; }
        public String getSpigotResourceId() { return spigotResourceId; }
        public String getCategory() { return category; }
        public String getLatestVersion() { return latestVersion; }
        public void setLatestVersion(String latestVersion) { this.latestVersion = latestVersion; }
        public String getDownloadUrl() { return downloadUrl; }
        public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
        public String getGithubRepo() { return githubRepo; }
        public void setGithubRepo(String githubRepo) { this.githubRepo = githubRepo; }

        /**
         * Nulls become empty strings and a null alias array becomes an empty list, so callers
         * never see null values. The HashMap gives no fixed key order.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("aliases", aliases != null ? Arrays.asList(aliases) : new ArrayList<>());
            map.put("spigotResourceId", spigotResourceId != null ? spigotResourceId : "");
            map.put("category", category != null ? category : "");
            map.put("latestVersion", latestVersion != null ? latestVersion : "");
            map.put("downloadUrl", downloadUrl != null ? downloadUrl : "");
            map.put("githubRepo", githubRepo != null ? githubRepo : "");
            return map;
        }
    }

    /**
     * The built-in entries must exist before loadFromCache runs, because the JSON merge only
     * updates entries already in the map. With the order reversed, every cached record would be
     * ignored.
     */
    public PluginRegistryService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // The data folder may not exist yet; saveToCache creates it before writing.
        this.cacheFile = Paths.get(plugin.getDataFolder().getAbsolutePath(), "plugin-registry.json");

        // Initialize built-in registry
        initBuiltInRegistry();
        // Load cached version if available
        loadFromCache();
    }

    /**
     * Set the remote service URL for fetching plugin registry
     */
    public void setRemoteServiceUrl(String url) {
        this.remoteServiceUrl = url;
    }

    /**
     * Initialize built-in registry with known plugins
     */
    private void initBuiltInRegistry() {
        // ═══════════════════════════════════════════════
        // ÉCONOMIE
        // ═══════════════════════════════════════════════
        addEntry("Vault", new String[]{"Vault"}, "34315", "economy");
        // "EssentialsX" is both the name and an alias, so the same lowercase key is put twice with
        // the same entry, which changes nothing.
        addEntry("EssentialsX", new String[]{"Essentials", "EssentialsX", "EssentialsXSpawn"}, "9089", "economy_provider");
        addEntry("CMI", new String[]{"CMI"}, "3742", "economy_provider");
        // "Jobs" and "jobs" lowercase to the same key, so only two alias keys result plus "jobs
        // reborn" for the name.
        addEntry("Jobs Reborn", new String[]{"Jobs", "JobsReborn", "jobs"}, "4216", "jobs");

        // ═══════════════════════════════════════════════
        // TERRAINS
        // ═══════════════════════════════════════════════
        addEntry("Lands", new String[]{"Lands"}, "53313", "land");
        addEntry("GriefPrevention", new String[]{"GriefPrevention"}, "1884", "land");
        addEntry("Towny", new String[]{"Towny", "TownyAdvanced"}, "72694", "land");

        // ═══════════════════════════════════════════════
        // BOUTIQUES
        // ═══════════════════════════════════════════════
        addEntry("QuickShop", new String[]{"QuickShop", "QuickShop-Hikari"}, "100125", "player_shops");
        addEntry("ChestShop", new String[]{"ChestShop"}, "51856", "player_shops");
        addEntry("ShopGUI+", new String[]{"ShopGUIPlus", "ShopGUI+"}, "6515", "shops");

        // ═══════════════════════════════════════════════
        // PERMISSIONS & CHAT
        // ═══════════════════════════════════════════════
        addEntry("LuckPerms", new String[]{"LuckPerms"}, "28140", "permissions");
        addEntry("VentureChat", new String[]{"VentureChat"}, "771", "chat");
        addEntry("ChatManager", new String[]{"ChatManager"}, "52245", "chat");

        // ═══════════════════════════════════════════════
        // MONDES
        // ═══════════════════════════════════════════════
        addEntry("Multiverse-Core", new String[]{"Multiverse-Core"}, "390", "world");
        addEntry("WorldEdit", new String[]{"WorldEdit", "FastAsyncWorldEdit"}, "13932", "world");
        addEntry("WorldGuard", new String[]{"WorldGuard"}, "15312", "world");

        // ═══════════════════════════════════════════════
        // UTILITAIRES
        // ═══════════════════════════════════════════════
        addEntry("PlaceholderAPI", new String[]{"PlaceholderAPI"}, "6245", "utility");
        addEntry("ProtocolLib", new String[]{"ProtocolLib"}, "1997", "utility");

        // ═══════════════════════════════════════════════
        // GAMEPLAY
        // ═══════════════════════════════════════════════
        addEntry("mcMMO", new String[]{"mcMMO"}, "2445", "gameplay");
        addEntry("AureliumSkills", new String[]{"AureliumSkills", "Auraskills"}, "81069", "gameplay");
    }

    /**
     * Null aliases are allowed and register only the name key.
     */
    private void addEntry(String name, String[] aliases, String spigotResourceId, String category) {
        PluginRegistryEntry entry = new PluginRegistryEntry(name, aliases, spigotResourceId, category);
        // Keys are lowercased so that findInRegistry can match any capitalisation by lowercasing
        // the lookup name in the same way.
        registry.put(name.toLowerCase(), entry);
        if (aliases != null) {
            for (String alias : aliases) {
                registry.put(alias.toLowerCase(), entry);
            }
        }
    }

    /**
     * Load registry from cache file
     */
    private void loadFromCache() {
        try {
            // A missing file is skipped silently. Read errors are logged and the built-in data is
            // kept. parseRegistryJson catches its own errors, so the "loaded" message is logged
            // even when parsing gave up.
            if (Files.exists(cacheFile)) {
                String content = new String(Files.readAllBytes(cacheFile), StandardCharsets.UTF_8);
                parseRegistryJson(content);
                logger.info("Plugin registry loaded from cache");
            }
        } catch (Exception e) {
            logger.warning("Failed to load plugin registry from cache: " + e.getMessage());
        }
    }

    /**
     * Save registry to cache file
     */
    private void saveToCache() {
        try {
            // Creates the data folder if needed, so the write below does not fail on a fresh
            // install.
            Files.createDirectories(cacheFile.getParent());
            String json = registryToJson();
            // Replaces the whole previous cache file.
            Files.write(cacheFile, json.getBytes(StandardCharsets.UTF_8));
            logger.fine("Plugin registry saved to cache");
        } catch (Exception e) {
            logger.warning("Failed to save plugin registry to cache: " + e.getMessage());
        }
    }

    /**
     * Fetch plugin registry from remote service
     */
    public void fetchFromRemote() {
        if (remoteServiceUrl == null || remoteServiceUrl.isEmpty()) {
            logger.fine("No remote service URL configured, using built-in registry");
            return;
        }

        // Cache check
        if (System.currentTimeMillis() - lastFetchTime < CACHE_DURATION_MS) {
            logger.fine("Using cached plugin registry");
            return;
        }

        // The request runs off the calling thread so a slow or dead endpoint cannot block the
        // server. The method returns at once, and results show up in the registry later.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The fixed path is appended to the configured base as is.
                URL url = new URL(remoteServiceUrl + "/api/plugins/registry");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Only status 200 is read; any other code is logged and the registry stays
                // untouched.
                if (conn.getResponseCode() == 200) {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine strips line breaks. The parser below never depends on them,
                            // because it only skips whitespace after a colon.
                            response.append(line);
                        }

                        // The order here is merge, stamp the time, then save. The cache is written
                        // from the merged registry rather than from the raw response, so it only
                        // ever holds entries the built-in set knows.
                        parseRegistryJson(response.toString());
                        lastFetchTime = System.currentTimeMillis();
                        saveToCache();
                        logger.info("Plugin registry updated from remote service");
                    }
                } else {
                    logger.warning("Failed to fetch plugin registry from remote: HTTP " + conn.getResponseCode());
                }
            } catch (Exception e) {
                logger.warning("Failed to fetch plugin registry from remote: " + e.getMessage());
            }
        });
    }

    /**
     * Parse registry JSON (simple parser for our needs)
     */
    private void parseRegistryJson(String json) {
        try {
            // Simple JSON parsing for our format
            // Format: {"plugins": [{...}, {...}]}

            // Extract plugins array
            int pluginsStart = json.indexOf("\"plugins\"");
            if (pluginsStart == -1) return;

            int arrayStart = json.indexOf('[', pluginsStart);
            // The array runs from the first '[' after the key to the last ']' anywhere in the
            // text.
            int arrayEnd = json.lastIndexOf(']');
            if (arrayStart == -1 || arrayEnd == -1) return;

            String pluginsArray = json.substring(arrayStart + 1, arrayEnd);

            // Walk each {...} object in the array
            int objStart = 0;
            while ((objStart = pluginsArray.indexOf('{', objStart)) != -1) {
                // Each object ends at the first '}' after its '{', so records must be flat and
                // free of brace characters inside their values.
                int objEnd = pluginsArray.indexOf('}', objStart);
                if (objEnd == -1) break;

                String objStr = pluginsArray.substring(objStart, objEnd + 1);

                // Extract fields
                String name = extractJsonValue(objStr, "name");
                String latestVersion = extractJsonValue(objStr, "latestVersion");
                String downloadUrl = extractJsonValue(objStr, "downloadUrl");
                String githubRepo = extractJsonValue(objStr, "githubRepo");

                if (name != null) {
                    // The direct key lookup also covers aliases. A record named
                    // "FastAsyncWorldEdit" therefore updates the WorldEdit entry, and names not in
                    // the registry are dropped.
                    PluginRegistryEntry existing = registry.get(name.toLowerCase());
                    if (existing != null) {
                        // An empty latestVersion is skipped but empty downloadUrl and githubRepo
                        // are applied. A cached record written by registryToJson with
                        // "latestVersion":"" keeps the current version yet sets downloadUrl to "".
                        if (latestVersion != null && !latestVersion.isEmpty()) existing.setLatestVersion(latestVersion);
                        if (downloadUrl != null) existing.setDownloadUrl(downloadUrl);
                        if (githubRepo != null) existing.setGithubRepo(githubRepo);
                    }
                }

                // Scanning resumes just past this object's closing brace.
                objStart = objEnd + 1;
            }
        } catch (Exception e) {
            logger.warning("Failed to parse registry JSON: " + e.getMessage());
        }
    }

    /**
     * Returns only string values, taken up to the next double quote with no escape decoding.
     * Numbers, booleans, arrays and null give null. The key is matched at its first quoted
     * occurrence anywhere in the object. For {"name": "Vault"} the colon is found, the space is
     * skipped, the quote opens the value, and "Vault" is returned.
     */
    private String extractJsonValue(String json, String key) {
        String searchKey = "\"" + key + "\"";
        int keyIdx = json.indexOf(searchKey);
        if (keyIdx == -1) return null;

        int colonIdx = json.indexOf(':', keyIdx);
        if (colonIdx == -1) return null;

        int valueStart = colonIdx + 1;
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }

        // A colon at the very end of the text has no value after it.
        if (valueStart >= json.length()) return null;

        char c = json.charAt(valueStart);
        if (c == '"') {
            int valueEnd = json.indexOf('"', valueStart + 1);
            if (valueEnd == -1) return null;
            return json.substring(valueStart + 1, valueEnd);
        }

        return null;
    }

    /**
     * Convert registry to JSON
     */
    private String registryToJson() {
        // Writes the same {"plugins":[...]} shape that parseRegistryJson reads, with every field
        // as a string. Entries appear in the map's iteration order.
        StringBuilder sb = new StringBuilder("{\"plugins\":[");
        boolean first = true;
        Set<String> seen = new HashSet<>();

        for (PluginRegistryEntry entry : registry.values()) {
            // Because alias keys share one entry object, the entry is emitted once per lowercased
            // name rather than once per key.
            if (seen.contains(entry.getName().toLowerCase())) continue;
            seen.add(entry.getName().toLowerCase());

            if (!first) sb.append(",");
            first = false;

            sb.append("{");
            sb.append("\"name\":\"").append(entry.getName()).append("\",");
            sb.append("\"spigotResourceId\":\"").append(entry.getSpigotResourceId() != null ? entry.getSpigotResourceId() : "").append("\",");
            sb.append("\"category\":\"").append(entry.getCategory() != null ? entry.getCategory() : "").append("\",");
            sb.append("\"latestVersion\":\"").append(entry.getLatestVersion() != null ? entry.getLatestVersion() : "").append("\",");
            sb.append("\"downloadUrl\":\"").append(entry.getDownloadUrl() != null ? entry.getDownloadUrl() : "").append("\",");
            sb.append("\"githubRepo\":\"").append(entry.getGithubRepo() != null ? entry.getGithubRepo() : "").append("\"");
            sb.append("}");
        }

        sb.append("]}");
        return sb.toString();
    }

    /**
     * Get all installed plugins on the server with compatibility info
     */
    public List<InstalledPlugin> getAllInstalledPlugins() {
        List<InstalledPlugin> result = new ArrayList<>();

        for (Plugin bukkitPlugin : Bukkit.getPluginManager().getPlugins()) {
            String name = bukkitPlugin.getName();
            // Matching is by plugin name or any alias, case-insensitively.
            PluginRegistryEntry registryEntry = findInRegistry(name);

            if (registryEntry != null) {
                InstalledPlugin installed = InstalledPlugin.fromCompatiblePlugin(
                        bukkitPlugin,
                        registryEntry.getCategory(),
                        registryEntry.getSpigotResourceId()
                );
                // A null version leaves whatever fromCompatiblePlugin set.
                if (registryEntry.getLatestVersion() != null) {
                    installed.setLatestVersion(registryEntry.getLatestVersion());
                }
                result.add(installed);
            } else {
                result.add(InstalledPlugin.fromBukkitPlugin(bukkitPlugin));
            }
        }

        // Sort: compatible first, then by name
        result.sort((a, b) -> {
            // Plugins whose isCompatible is true come first. Each group is then ordered by name,
            // ignoring case.
            if (a.isCompatible() != b.isCompatible()) {
                return a.isCompatible() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        });

        return result;
    }

    /**
     * Find plugin in registry by name or alias
     */
    public PluginRegistryEntry findInRegistry(String pluginName) {
        // Null gives null rather than throwing.
        if (pluginName == null) return null;

        // Direct match
        PluginRegistryEntry entry = registry.get(pluginName.toLowerCase());
        // The direct key already covers every name and alias registered through addEntry.
        if (entry != null) return entry;

        // Alias match
        for (PluginRegistryEntry e : registry.values()) {
            if (e.getAliases() != null) {
                for (String alias : e.getAliases()) {
                    if (alias.equalsIgnoreCase(pluginName)) {
                        return e;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get only compatible plugins
     */
    public List<InstalledPlugin> getCompatiblePlugins() {
        // This rebuilds the full installed list on each call and keeps its sorted order.
        List<InstalledPlugin> result = new ArrayList<>();
        for (InstalledPlugin plugin : getAllInstalledPlugins()) {
            if (plugin.isCompatible()) {
                result.add(plugin);
            }
        }
        return result;
    }

    /**
     * Get plugins by category
     */
    public Map<String, List<InstalledPlugin>> getPluginsByCategory() {
        // The LinkedHashMap keeps "compatible" before "other", and both keys are present even when
        // a list is empty. Grouping follows isCompatible, not the registry category.
        Map<String, List<InstalledPlugin>> result = new LinkedHashMap<>();
        result.put("compatible", new ArrayList<>());
        result.put("other", new ArrayList<>());

        for (InstalledPlugin plugin : getAllInstalledPlugins()) {
            if (plugin.isCompatible()) {
                result.get("compatible").add(plugin);
            } else {
                result.get("other").add(plugin);
            }
        }

        return result;
    }

    /**
     * Get registry entry for a specific plugin
     */
    public PluginRegistryEntry getRegistryEntry(String pluginName) {
        // Same lookup as findInRegistry, including its null handling.
        return findInRegistry(pluginName);
    }

    /**
     * Get count of installed plugins
     */
    public int getInstalledPluginCount() {
        // The count covers every loaded plugin, matched or not.
        return Bukkit.getPluginManager().getPlugins().length;
    }

    /**
     * Get count of compatible plugins
     */
    public int getCompatiblePluginCount() {
        // Only the registry lookup is done here, without building InstalledPlugin records.
        int count = 0;
        for (Plugin bukkitPlugin : Bukkit.getPluginManager().getPlugins()) {
            if (findInRegistry(bukkitPlugin.getName()) != null) {
                count++;
            }
        }
        return count;
    }
}
