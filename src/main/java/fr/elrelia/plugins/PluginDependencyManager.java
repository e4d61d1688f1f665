/*
 * Keeps a fixed catalogue of server plugins that this plugin can work with. It reports whether
 * each one is present, enabled and has its own prerequisites met, and it downloads, checks, loads
 * or replaces their jars while the server runs. Detection asks Bukkit's plugin manager for the
 * exact name, then a case-insensitive name, then an alias prefix, and the results become
 * PluginInfo records that callers read as maps. Each download or update runs on its own thread
 * under a random id, and its DownloadProgress stays in a shared concurrent map until clearDownload
 * removes it. Network and file work stays on those threads, while loading and unloading are handed
 * to the server's main thread through scheduled tasks.
 */
package fr.elrelia.plugins;

import fr.elrelia.i18n.MessageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PluginDependencyManager {

    private final JavaPlugin plugin;
    /**
     * Keyed by the id that downloadPlugin or updatePlugin returns. Worker threads write the
     * entries while pollers read them, so the map is concurrent. Only clearDownload removes an
     * entry, so finished downloads stay here until a caller clears them.
     */
    private final Map<String, DownloadProgress> activeDownloads = new ConcurrentHashMap<>();
    private final PluginLoader pluginLoader;
    /**
     * Talks to the Spiget API, whose base URL comes from the dependencies.spiget-api-url setting.
     * It lists versions of a SpigotMC resource and turns resource pages into download URLs.
     */
    private final SpigotVersionFetcher versionFetcher;
    /**
     * May be null. Every user-facing text then falls back to a built-in English string or, for
     * category and description keys, to the raw key itself.
     */
    private final MessageService messageService;

    /**
     * Plugin categories for grouping by function
     */
    public enum PluginCategory {
        /**
         * Each constant carries a stable id that PluginInfo stores as its category string and
         * getPluginsByCategory uses as a map key. It also carries the message keys for its name
         * and description.
         */
        ECONOMY("economy", "plugins.category.economy", "plugins.category.economy.description"),
        ECONOMY_PROVIDER("economy_provider", "plugins.category.economy_provider", "plugins.category.economy_provider.description"),
        JOBS("jobs", "plugins.category.jobs", "plugins.category.jobs.description"),
        PLAYER_SHOPS("player_shops", "plugins.category.player_shops", "plugins.category.player_shops.description");

        private final String id;
        private final String displayNameKey;
        private final String descriptionKey;

        PluginCategory(String id, String displayNameKey, String descriptionKey) {
            this.id = id;
            this.displayNameKey = displayNameKey;
            this.descriptionKey = descriptionKey;
        }

        public String getId() {
            return id;
        }

        public String getDisplayNameKey() {
            return displayNameKey;
        }

        public String getDescriptionKey() {
            return descriptionKey;
        }

        /**
         * Without a MessageService the key itself is returned, so a caller still gets readable
         * text to show.
         */
        public String getDisplayName(MessageService messageService) {
            return messageService != null ? messageService.getMessage(displayNameKey) : displayNameKey;
        }

        public String getDescription(MessageService messageService) {
            return messageService != null ? messageService.getMessage(descriptionKey) : descriptionKey;
        }
    }

    /**
     * Static catalogue of managed plugins. Aliases are the names searched for on the server.
     * Dependencies are plugin names that must be enabled for an entry to work, and enablesFeatures
     * lists the feature ids the entry unlocks. downloadPlugin and updatePlugin refuse any entry
     * whose autoInstallable flag is false.
     */
    public enum PluginDependency {
        /**
         * Direct jar URL in a GitHub release path. The version segment in that path is what
         * PluginInfo reports as the latest version.
         */
        VAULT("Vault", new String[]{"Vault"},
                "https://github.com/MilkBowl/Vault/releases/download/1.7.3/Vault.jar",
                "MilkBowl/Vault", true, PluginCategory.ECONOMY, null, "plugins.vault.description",
                new String[]{"economy", "shop", "inventory", "portals"}),

        ESSENTIALSX("EssentialsX", new String[]{"Essentials", "EssentialsX", "EssentialsXSpawn"},
                "https://github.com/EssentialsX/Essentials/releases/download/2.21.0/EssentialsX-2.21.0.jar",
                "EssentialsX/Essentials", true, PluginCategory.ECONOMY_PROVIDER, new String[]{"Vault"}, "plugins.essentialsx.description",
                new String[]{"economy", "shop", "inventory"}),

        /**
         * The download URL and repository are empty and autoInstallable is false, so this entry is
         * only detected and reported, never fetched.
         */
        CMI("CMI", new String[]{"CMI"},
                "",
                "", false, PluginCategory.ECONOMY_PROVIDER, new String[]{"Vault"}, "plugins.cmi.description",
                new String[]{"economy", "shop", "inventory"}),

        ICONOMY("iConomy", new String[]{"iConomy", "iconomy"},
                "",
                "", false, PluginCategory.ECONOMY_PROVIDER, new String[]{"Vault"}, "plugins.iconomy.description",
                new String[]{"economy", "shop", "inventory"}),

        /**
         * Points at a SpigotMC resource page rather than a jar. resolveDownloadUrl turns it into a
         * Spiget download, and getPluginVersions can list its versions because the URL contains
         * spigotmc.org.
         */
        JOBS("Jobs Reborn", new String[]{"Jobs", "JobsReborn", "jobs"},
                "https://www.spigotmc.org/resources/jobs-reborn.4216/",
                "", true, PluginCategory.JOBS, null, "plugins.jobs.description",
                new String[]{"jobs"}),

        /**
         * The broad alias list lets any of several shop plugins satisfy this one entry.
         * findPluginByAliases returns whichever one matches first.
         */
        PLAYER_SHOPS("Player Shops", new String[]{"Shops", "ChestShop", "ShopChest", "QuickShop", "QuickShop-Hikari", "EconomyShopGUI"},
                "", "", false, PluginCategory.PLAYER_SHOPS, new String[]{"Vault"}, "plugins.player_shops.description",
                new String[]{"player_shops"}),

        /**
         * Has a SpigotMC URL but is not auto-installable, so downloads are refused.
         * getPluginVersions can still list its versions.
         */
        MARKETPLACE_PLUS("MarketPlacePlus", new String[]{"MarketPlacePlus", "MarketplacePlus", "Marketplace"},
                "https://www.spigotmc.org/resources/marketplaceplus.126246/",
                "", false, PluginCategory.PLAYER_SHOPS, new String[]{"Vault"}, "plugins.marketplace_plus.description",
                new String[]{"player_shops"});

        private final String displayName;
        private final String[] aliases;
        private final String downloadUrl;
        private final String githubRepo;
        private final boolean autoInstallable;
        private final PluginCategory category;
        private final String[] dependencies;
        private final String descriptionKey;
        private final String[] enablesFeatures;

        PluginDependency(String displayName, String[] aliases, String downloadUrl, String githubRepo,
                        boolean autoInstallable, PluginCategory category, String[] dependencies,
                        String descriptionKey, String[] enablesFeatures) {
            this.displayName = displayName;
            // A null alias array falls back to the display name alone. Null dependency or feature
            // arrays become empty arrays, so these three getters never return null.
            this.aliases = aliases != null ? aliases : new String[]{displayName};
            this.downloadUrl = downloadUrl;
            this.githubRepo = githubRepo;
            this.autoInstallable = autoInstallable;
            this.category = category;
            this.dependencies = dependencies != null ? dependencies : new String[0];
            this.descriptionKey = descriptionKey;
            this.enablesFeatures = enablesFeatures != null ? enablesFeatures : new String[0];
        }

        public String getDisplayName() { return displayName; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getGithubRepo() { return githubRepo; }
        public boolean isAutoInstallable() { return autoInstallable; }
        public PluginCategory getCategory() { return category; }
        public String[] getDependencies() { return dependencies; }
        public String getDescriptionKey() { return descriptionKey; }
        public String getDescription(MessageService messageService) {
            return messageService != null ? messageService.getMessage(descriptionKey) : descriptionKey;
        }
        public String[] getEnablesFeatures() { return enablesFeatures; }
        public String[] getAliases() { return aliases; }
    }

    /**
     * Snapshot of one plugin's state at the moment it is built; nothing refreshes it afterwards.
     * To see changes, callers build new ones through getPluginDependencies or
     * getAllPluginsWithInfo. Outside code sees it through toMap.
     */
    public static class PluginInfo {
        private final String name;
        private final boolean installed;
        private final boolean enabled;
        private final String version;
        private final boolean autoInstallable;
        private final String downloadUrl;
        private final String githubRepo;
        private final boolean required;
        private final String description;
        private final String category;
        private final String[] dependencies;
        private final String[] enablesFeatures;
        private final boolean dependenciesMet;
        /**
         * Parsed from the download URL, not fetched from anywhere. It is null when neither a path
         * segment nor the file name holds a version.
         */
        private final String latestVersion;
        private final boolean hasUpdate;

        /**
         * Short form for plugins without catalogue data: empty repository, category "other", no
         * dependencies or features, and dependencies counted as met.
         */
        public PluginInfo(String name, boolean installed, boolean enabled, String version,
                         boolean autoInstallable, String downloadUrl, boolean required, String description) {
            this(name, installed, enabled, version, autoInstallable, downloadUrl, "", required, description, "other", new String[0], new String[0], true);
        }

        public PluginInfo(String name, boolean installed, boolean enabled, String version,
                         boolean autoInstallable, String downloadUrl, String githubRepo,
                         boolean required, String description, String category, String[] dependencies,
                         String[] enablesFeatures, boolean dependenciesMet) {
            this.name = name;
            this.installed = installed;
            this.enabled = enabled;
            this.version = version;
            this.autoInstallable = autoInstallable;
            this.downloadUrl = downloadUrl;
            this.githubRepo = githubRepo;
            this.required = required;
            this.description = description;
            this.category = category;
            this.dependencies = dependencies != null ? dependencies : new String[0];
            this.enablesFeatures = enablesFeatures != null ? enablesFeatures : new String[0];
            this.dependenciesMet = dependenciesMet;
            // Example: a URL path segment 2.21.0 with installed version 2.20.1 gives latestVersion
            // 2.21.0. compareVersions then returns 1 (21 minus 20 at the second part), so
            // hasUpdate is true. A plugin that is not installed, or has a null version, never
            // reports an update.
            this.latestVersion = extractVersionFromUrl(downloadUrl);
            this.hasUpdate = installed && version != null && latestVersion != null &&
                            compareVersions(latestVersion, version) > 0;
        }

        /**
         * Null version, repository and latest version are written as empty strings. The two arrays
         * are wrapped as lists backed by those same arrays.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("installed", installed);
            map.put("enabled", enabled);
            map.put("version", version != null ? version : "");
            map.put("autoInstallable", autoInstallable);
            map.put("downloadUrl", downloadUrl);
            map.put("githubRepo", githubRepo != null ? githubRepo : "");
            map.put("required", required);
            map.put("description", description);
            map.put("category", category);
            map.put("dependencies", Arrays.asList(dependencies));
            map.put("enablesFeatures", Arrays.asList(enablesFeatures));
            map.put("dependenciesMet", dependenciesMet);
            map.put("latestVersion", latestVersion != null ? latestVersion : "");
            map.put("hasUpdate", hasUpdate);
            return map;
        }
    }

    /**
     * Written by a worker thread while others poll it, so the counters are atomic and the other
     * fields volatile. Status is a plain string that moves through starting, resolving or
     * unloading, connecting, downloading, completed, loading, and then loaded or
     * download_complete. setError can force error at any step.
     */
    public static class DownloadProgress {
        private final AtomicLong bytesDownloaded = new AtomicLong(0);
        private final AtomicLong totalBytes = new AtomicLong(0);
        private final AtomicInteger percentage = new AtomicInteger(0);
        private volatile String status = "starting";
        private volatile String error = null;
        private volatile String pluginName = null;
        private volatile boolean autoLoadRequested = false;
        private volatile boolean pluginLoaded = false;
        private volatile String loadMessage = null;

        /**
         * Example: 512 of 2048 bytes gives 25. When the total is zero or negative, as with an
         * unknown length of -1, the percentage keeps its last value while the byte counters still
         * change.
         */
        public void updateProgress(long downloaded, long total) {
            this.bytesDownloaded.set(downloaded);
            this.totalBytes.set(total);
            if (total > 0) {
                this.percentage.set((int) ((downloaded * 100) / total));
            }
        }

        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * Also sets status to error, so pollers only need to check status. A later call replaces
         * the text, as happens when downloadPluginAsync rejects a file and the worker's catch in
         * downloadPlugin reports the same exception again.
         */
        public void setError(String error) {
            this.error = error;
            this.status = "error";
        }

        public void setPluginName(String name) {
            this.pluginName = name;
        }

        public void setAutoLoadRequested(boolean requested) {
            this.autoLoadRequested = requested;
        }

        public boolean isAutoLoadRequested() { return autoLoadRequested; }

        public void setPluginLoaded(boolean loaded) {
            this.pluginLoaded = loaded;
        }

        public void setLoadMessage(String message) {
            this.loadMessage = message;
        }

        /**
         * Missing error, name and load message are sent as empty strings, so pollers never get
         * nulls for those keys.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("bytesDownloaded", bytesDownloaded.get());
            map.put("totalBytes", totalBytes.get());
            map.put("percentage", percentage.get());
            map.put("status", status);
            map.put("error", error != null ? error : "");
            map.put("pluginName", pluginName != null ? pluginName : "");
            map.put("autoLoadRequested", autoLoadRequested);
            map.put("pluginLoaded", pluginLoaded);
            map.put("loadMessage", loadMessage != null ? loadMessage : "");
            return map;
        }
    }

    /**
     * With no MessageService, every message uses the built-in English fallbacks.
     */
    public PluginDependencyManager(JavaPlugin plugin) {
        this(plugin, null);
    }

    /**
     * Builds the PluginLoader and the version fetcher once. Every later download, update and load
     * reuses them.
     */
    public PluginDependencyManager(JavaPlugin plugin, MessageService messageService) {
        this.plugin = plugin;
        this.pluginLoader = new PluginLoader(plugin);
        this.versionFetcher = new SpigotVersionFetcher(plugin.getLogger(),
            plugin.getConfig().getString("dependencies.spiget-api-url", "https://api.spiget.org/v2"));
        this.messageService = messageService;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public PluginLoader getPluginLoader() {
        return pluginLoader;
    }

    /**
     * Returns true for a null or empty list. Otherwise every named plugin must be found by
     * findPluginByName and be enabled, so a prerequisite that is installed but disabled counts as
     * unmet.
     */
    private boolean areDependenciesMet(String[] dependencies) {
        if (dependencies == null || dependencies.length == 0) {
            return true;
        }
        for (String dep : dependencies) {
            Plugin depPlugin = findPluginByName(dep);
            if (depPlugin == null || !depPlugin.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries the plugin manager's own lookup first, then a case-insensitive scan of all plugins, so
     * a name that differs only in case still matches. A null or empty name returns null without
     * any lookup.
     */
    private Plugin findPluginByName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        if (p != null) {
            return p;
        }

        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }

        return null;
    }

    /**
     * Works in two passes. The first runs each alias in order through findPluginByName, so an
     * exact or case-insensitive match always beats a prefix match. The second accepts a prefix in
     * either direction, ignoring case: alias Foo matches a plugin named FooPlus, and alias FooBar
     * matches a plugin named Foo. In that second pass the server's plugin order decides the
     * winner, not the alias order.
     */
    private Plugin findPluginByAliases(String[] aliases) {
        if (aliases == null || aliases.length == 0) {
            return null;
        }

        for (String alias : aliases) {
            Plugin p = findPluginByName(alias);
            if (p != null) {
                return p;
            }
        }

        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String pluginName = plugin.getName();
            for (String alias : aliases) {
                if (pluginName.toLowerCase().startsWith(alias.toLowerCase()) ||
                    alias.toLowerCase().startsWith(pluginName.toLowerCase())) {
                    return plugin;
                }
            }
        }

        return null;
    }

    /**
     * Finds the plugin by its aliases to get installed, enabled and version. Prerequisites are
     * checked whether or not the plugin is installed. The URL goes through downloadUrlOf, so the
     * reported URL follows the configured GitHub host.
     */
    private PluginInfo createPluginInfo(PluginDependency dep, boolean isRequired) {
        Plugin p = findPluginByAliases(dep.getAliases());
        boolean dependenciesMet = areDependenciesMet(dep.getDependencies());

        if (p != null) {
            plugin.getLogger().fine("Plugin detected: " + dep.getDisplayName() + " -> " +
                p.getName() + " v" + p.getDescription().getVersion());
        } else {
            plugin.getLogger().fine("Plugin not found: " + dep.getDisplayName() +
                " (aliases: " + String.join(", ", dep.getAliases()) + ")");
        }

        return new PluginInfo(
            dep.getDisplayName(),
            p != null,
            p != null && p.isEnabled(),
            p != null ? p.getDescription().getVersion() : null,
            dep.isAutoInstallable(),
            downloadUrlOf(dep),
            dep.getGithubRepo(),
            isRequired,
            dep.getDescription(messageService),
            dep.getCategory().getId(),
            dep.getDependencies(),
            dep.getEnablesFeatures(),
            dependenciesMet
        );
    }

    /**
     * Tries two patterns in order. The first is a path segment of two to four dot-separated
     * numbers, with an optional leading v that is left out of the result. The second is the same
     * numbers between a hyphen and .jar. Example: a URL containing /download/2.21.0/ gives 2.21.0
     * from the first pattern, and one ending in name-1.4.jar gives 1.4 from the second. A null,
     * empty or versionless URL gives null.
     */
    private static String extractVersionFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Pattern pattern1 = Pattern.compile("/v?(\\d+\\.\\d+(?:\\.\\d+)?(?:\\.\\d+)?)/");
        Matcher matcher1 = pattern1.matcher(url);
        if (matcher1.find()) {
            return matcher1.group(1);
        }
        Pattern pattern2 = Pattern.compile("-(\\d+\\.\\d+(?:\\.\\d+)?(?:\\.\\d+)?)\\.jar");
        Matcher matcher2 = pattern2.matcher(url);
        if (matcher2.find()) {
            return matcher2.group(1);
        }
        return null;
    }

    /**
     * Compares number by number after dropping one leading lowercase v, counting missing parts as
     * zero. Example: 1.10 against 1.9.2 differs at the second part, 10 minus 9, so the result is
     * 1, while 2.0 against 2 gives 0. A null on either side also gives 0, which the PluginInfo
     * constructor treats as no update.
     */
    private static int compareVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return 0;
        }
        v1 = v1.startsWith("v") ? v1.substring(1) : v1;
        v2 = v2.startsWith("v") ? v2.substring(1) : v2;
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int num1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int num2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            if (num1 != num2) {
                return num1 - num2;
            }
        }
        return 0;
    }

    /**
     * Keeps only the leading digits: 3-SNAPSHOT gives 3 and beta gives 0. A run of digits too long
     * for an int throws NumberFormatException and also gives 0.
     */
    private static int parseVersionPart(String part) {
        try {
            String numericPart = part.replaceAll("[^0-9].*", "");
            return numericPart.isEmpty() ? 0 : Integer.parseInt(numericPart);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Builds the catalogue entries in a fixed order, each with its required flag. The first entry
     * is always required, the second only while no economy provider is enabled, and all the others
     * are optional. Each call asks the server again, so the result reflects plugins loaded or
     * unloaded since the last call.
     */
    public List<PluginInfo> getPluginDependencies() {
        List<PluginInfo> dependencies = new ArrayList<>();

        dependencies.add(createPluginInfo(PluginDependency.VAULT, true));

        // hasEconomyProvider counts the second entry itself, so once that plugin is enabled it is
        // no longer marked required.
        boolean economyProviderInstalled = hasEconomyProvider();
        dependencies.add(createPluginInfo(PluginDependency.ESSENTIALSX, !economyProviderInstalled));

        dependencies.add(createPluginInfo(PluginDependency.CMI, false));
        dependencies.add(createPluginInfo(PluginDependency.ICONOMY, false));

        dependencies.add(createPluginInfo(PluginDependency.JOBS, false));
        dependencies.add(createPluginInfo(PluginDependency.PLAYER_SHOPS, false));
        dependencies.add(createPluginInfo(PluginDependency.MARKETPLACE_PLUS, false));

        return dependencies;
    }

    /**
     * Managed entries come first, then every other server plugin as an unmanaged entry with
     * category "other". Names are compared in lower case against what is already listed, so each
     * lower-cased name appears only once.
     */
    public List<PluginInfo> getAllPluginsWithInfo() {
        List<PluginInfo> allPlugins = new ArrayList<>();
        Set<String> addedPlugins = new HashSet<>();

        for (PluginInfo managed : getPluginDependencies()) {
            allPlugins.add(managed);
            addedPlugins.add(managed.name.toLowerCase());
        }

        for (Plugin serverPlugin : Bukkit.getPluginManager().getPlugins()) {
            String pluginName = serverPlugin.getName();

            if (!addedPlugins.contains(pluginName.toLowerCase())) {
                String version = serverPlugin.getDescription().getVersion();
                String description = serverPlugin.getDescription().getDescription();

                PluginInfo unmanaged = new PluginInfo(
                    pluginName,
                    true,
                    serverPlugin.isEnabled(),
                    version != null ? version : "unknown",
                    false,
                    "",
                    "",
                    false,
                    description != null ? description : "",
                    "other",
                    new String[0],
                    new String[0],
                    true
                );

                allPlugins.add(unmanaged);
                addedPlugins.add(pluginName.toLowerCase());
            }
        }

        return allPlugins;
    }

    /**
     * The four category keys are inserted first, so they appear in this order even when empty;
     * LinkedHashMap keeps the order. Only catalogue entries are grouped, and any category outside
     * the preset four gets its own list added after them.
     */
    public Map<String, List<PluginInfo>> getPluginsByCategory() {
        Map<String, List<PluginInfo>> byCategory = new LinkedHashMap<>();

        byCategory.put(PluginCategory.ECONOMY.getId(), new ArrayList<>());
        byCategory.put(PluginCategory.ECONOMY_PROVIDER.getId(), new ArrayList<>());
        byCategory.put(PluginCategory.JOBS.getId(), new ArrayList<>());
        byCategory.put(PluginCategory.PLAYER_SHOPS.getId(), new ArrayList<>());

        for (PluginInfo info : getPluginDependencies()) {
            String category = info.toMap().get("category").toString();
            if (!byCategory.containsKey(category)) {
                byCategory.put(category, new ArrayList<>());
            }
            byCategory.get(category).add(info);
        }

        return byCategory;
    }

    /**
     * True when any of the three economy-provider entries is found by alias and enabled. A
     * provider that is installed but disabled does not count.
     */
    public boolean hasEconomyProvider() {
        PluginDependency[] economyProviders = {
            PluginDependency.ESSENTIALSX,
            PluginDependency.CMI,
            PluginDependency.ICONOMY
        };
        for (PluginDependency provider : economyProviders) {
            Plugin p = findPluginByAliases(provider.getAliases());
            if (p != null && p.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists every server plugin, then every catalogue entry with the name it was matched under.
     * This lets alias and prefix matching be checked against what is really loaded.
     */
    public String getDiagnosticReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== Plugin Detection Diagnostic Report ===\n");

        report.append("Loaded plugins on server:\n");
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            report.append("  - ").append(p.getName())
                  .append(" v").append(p.getDescription().getVersion())
                  .append(" (").append(p.isEnabled() ? "enabled" : "disabled").append(")\n");
        }

        report.append("\nPlugin dependency detection results:\n");
        for (PluginDependency dep : PluginDependency.values()) {
            Plugin found = findPluginByAliases(dep.getAliases());
            report.append("  ").append(dep.getDisplayName()).append(": ");
            if (found != null) {
                report.append("✓ FOUND as '").append(found.getName())
                      .append("' v").append(found.getDescription().getVersion());
            } else {
                report.append("✗ NOT FOUND (searched: ")
                      .append(String.join(", ", dep.getAliases())).append(")");
            }
            report.append("\n");
        }

        report.append("\nEconomy provider status: ")
              .append(hasEconomyProvider() ? "AVAILABLE" : "NOT AVAILABLE");

        report.append("\n==========================================");
        return report.toString();
    }

    /**
     * Logs line by line, so each line becomes its own log record with its own prefix instead of
     * one multi-line message.
     */
    public void logDiagnosticReport() {
        String report = getDiagnosticReport();
        for (String line : report.split("\n")) {
            plugin.getLogger().info(line);
        }
    }

    public String downloadPlugin(String pluginName) {
        return downloadPlugin(pluginName, false);
    }

    public String downloadPlugin(String pluginName, boolean autoLoad) {
        return downloadPlugin(pluginName, autoLoad, null);
    }

    /**
     * Finds the catalogue entry by display name, ignoring case. An unknown or manual-install name
     * returns a message and starts nothing. Otherwise the result is a new random id, put into
     * activeDownloads before the worker starts so a poll right after this call already finds it. A
     * null or empty versionDownloadUrl falls back to the catalogue URL.
     */
    public String downloadPlugin(String pluginName, boolean autoLoad, String versionDownloadUrl) {
        PluginDependency dependency = null;
        for (PluginDependency dep : PluginDependency.values()) {
            if (dep.getDisplayName().equalsIgnoreCase(pluginName)) {
                dependency = dep;
                break;
            }
        }

        if (dependency == null) {
            return messageService != null
                ? messageService.getMessage("plugins.unknown", (Object) pluginName)
                : "Unknown plugin: " + pluginName;
        }

        if (!dependency.isAutoInstallable()) {
            return messageService != null
                ? messageService.getMessage("plugins.manual_install_required")
                : "This plugin requires manual installation";
        }

        String downloadId = UUID.randomUUID().toString();
        DownloadProgress progress = new DownloadProgress();
        progress.setPluginName(pluginName);
        progress.setAutoLoadRequested(autoLoad);

        final PluginDependency finalDependency = dependency;
        final String finalDownloadUrl = (versionDownloadUrl != null && !versionDownloadUrl.isEmpty())
            ? versionDownloadUrl : downloadUrlOf(dependency);
        activeDownloads.put(downloadId, progress);

        new Thread(() -> {
            try {
                progress.setStatus("resolving");
                // Refuses a caller-chosen URL unless it equals the catalogue URL or the download
                // URL of one of the listed versions. Otherwise the thread ends with an error
                // before any network transfer.
                if (!isKnownDownloadUrl(finalDependency, finalDownloadUrl)) {
                    throw new IOException("Download URL is not a published version of " + finalDependency.getDisplayName() + ": " + finalDownloadUrl);
                }
                String resolvedDownloadUrl = resolveDownloadUrl(finalDependency, finalDownloadUrl, progress);

                downloadPluginAsync(finalDependency, progress, resolvedDownloadUrl);

                // autoLoadPlugin only schedules the load, so this thread ends before loading
                // happens, and the progress entry changes again later on the main thread.
                if (autoLoad) {
                    autoLoadPlugin(finalDependency, progress);
                }
            } catch (Exception e) {
                String errorMsg = messageService != null
                    ? messageService.getMessage("plugins.download.error", (Object) e.getMessage())
                    : "Error: " + e.getMessage();
                progress.setError(errorMsg);
                plugin.getLogger().severe("Failed to download " + pluginName + ": " + e.getMessage());
                e.printStackTrace();
            }
        }).start();

        return downloadId;
    }

    /**
     * A null URL or the configured catalogue URL passes at once. For an entry whose raw URL is not
     * a SpigotMC page, getPluginVersions returns an empty list, so nothing else passes. For a
     * SpigotMC entry this makes a network call to list versions.
     */
    private boolean isKnownDownloadUrl(PluginDependency dependency, String url) {
        if (url == null || url.equals(downloadUrlOf(dependency))) {
            return true;
        }
        for (SpigotVersionFetcher.VersionInfo version : getPluginVersions(dependency.getDisplayName())) {
            if (url.equals(version.getDownloadUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by updatePlugin: always the catalogue URL, resolved the same way as a fresh download,
     * with no choice of version.
     */
    private void downloadPluginAsync(PluginDependency dependency, DownloadProgress progress) throws IOException {
        downloadPluginAsync(dependency, progress, resolveDownloadUrl(dependency, downloadUrlOf(dependency), progress));
    }

    /** The plugin's download URL; the GitHub host comes from the dependencies.github-url setting */
    private String downloadUrlOf(PluginDependency dependency) {
        // Only the exact GitHub prefix with its trailing slash is replaced. URLs on other hosts,
        // and empty URLs, come back unchanged. The setting is read on every call.
        return dependency.getDownloadUrl().replace("https://github.com/",
            plugin.getConfig().getString("dependencies.github-url", "https://github.com") + "/");
    }

    /**
     * Downloads into a .tmp file next to the target and moves it over the display-name jar only
     * after it passes validation, so a rejected download never overwrites an existing jar. The
     * file is named after the catalogue display name, not the server plugin name or any name the
     * server sends.
     */
    private void downloadPluginAsync(PluginDependency dependency, DownloadProgress progress, String downloadUrl) throws IOException {
        progress.setStatus("connecting");
        URL url = new URL(downloadUrl);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "ElreLia-Plugin/1.0 (Minecraft Server Manager)");
        connection.setRequestProperty("Accept", "application/octet-stream, application/java-archive, */*");
        connection.setInstanceFollowRedirects(true);
        // Ten seconds to connect and thirty seconds per read. A stalled transfer throws, and the
        // download ends as an error.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);

        // HttpURLConnection follows some redirects itself but not ones that change protocol. The
        // loop below follows any 3xx that still comes back, up to five hops, after which a
        // leftover redirect code fails the HTTP_OK check.
        int responseCode = connection.getResponseCode();
        int redirectCount = 0;
        final int maxRedirects = 5;

        while ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                responseCode == 307 ||
                responseCode == 308) &&
                redirectCount < maxRedirects) {

            String newUrl = connection.getHeaderField("Location");
            if (newUrl == null) {
                connection.disconnect();
                throw new IOException("Redirect without Location header");
            }

            connection.disconnect();

            // A Location that starts with / is resolved against the current scheme, host and port.
            // Example: /files/a.jar after a request to host:8443 becomes the same scheme,
            // host:8443, then /files/a.jar.
            if (newUrl.startsWith("/")) {
                URL baseUrl = new URL(url.getProtocol() + "://" + url.getAuthority());
                newUrl = baseUrl + newUrl;
            }

            plugin.getLogger().info("Following redirect to: " + newUrl);

            url = new URL(newUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "ElreLia-Plugin/1.0 (Minecraft Server Manager)");
            connection.setRequestProperty("Accept", "application/octet-stream, application/java-archive, */*");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);

            responseCode = connection.getResponseCode();
            redirectCount++;
        }

        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP error code: " + responseCode + " for URL: " + url);
        }

        // Read before the body is consumed, because the connection is closed afterwards.
        // Validation uses these values only to make rejection messages more informative.
        String finalUrl = url.toString();
        String contentType = connection.getContentType();
        String contentDisposition = connection.getHeaderField("Content-Disposition");

        // -1 when the server sends no length. Progress then shows bytes but stays at 0 percent
        // until the final update after the move.
        long fileSize = connection.getContentLengthLong();
        progress.updateProgress(0, fileSize);
        progress.setStatus("downloading");

        File pluginsFolder = plugin.getDataFolder().getParentFile();
        File targetFile = new File(pluginsFolder, dependency.getDisplayName() + ".jar");
        File tempFile = new File(pluginsFolder, dependency.getDisplayName() + ".jar.tmp");

        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(tempFile)) {

            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytesRead = 0;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                progress.updateProgress(totalBytesRead, fileSize);
            }
            out.flush();
        } finally {
            connection.disconnect();
        }

        // Deletes the temp file, records the reason and throws. The thrown exception stops the
        // calling flow before any load or old-jar removal.
        String validationError = validateDownloadedPluginFile(tempFile, dependency.getDisplayName(), finalUrl, contentType, contentDisposition);
        if (validationError != null) {
            try {
                Files.deleteIfExists(tempFile.toPath());
            } catch (IOException ignored) {
                // ignore cleanup errors
            }
            progress.setError(validationError);
            plugin.getLogger().warning("Downloaded file rejected for " + dependency.getDisplayName() + ": " + validationError);
            throw new IOException(validationError);
        }

        // REPLACE_EXISTING lets an update overwrite a jar of the same name.
        Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        progress.setStatus("completed");
        // Sets 100 percent from the real size on disk, which also covers downloads whose length
        // was unknown.
        progress.updateProgress(targetFile.length(), targetFile.length());

        plugin.getLogger().info("Successfully downloaded " + dependency.getDisplayName() + " to plugins folder");
    }

    /**
     * Leaves null, empty, direct .jar, Spiget and non-SpigotMC URLs unchanged. For a SpigotMC
     * resource page it asks Spiget for versions and uses the download URL of the first listed
     * version. If no resource id can be extracted, the page URL is returned as it is. If the
     * listing fails, is empty or has no URL, it builds the general resource download URL: with id
     * 1234, that is the API base followed by /resources/1234/download.
     */
    private String resolveDownloadUrl(PluginDependency dependency, String requestedUrl, DownloadProgress progress) {
        if (requestedUrl == null || requestedUrl.isEmpty()) {
            return requestedUrl;
        }

        String lower = requestedUrl.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jar") || lower.contains("api.spiget.org")) {
            return requestedUrl;
        }

        if (!lower.contains("spigotmc.org/resources/")) {
            return requestedUrl;
        }

        String resourceId = versionFetcher.extractResourceId(requestedUrl);
        if (resourceId == null || resourceId.isEmpty()) {
            return requestedUrl;
        }

        try {
            List<SpigotVersionFetcher.VersionInfo> versions = versionFetcher.fetchVersions(resourceId);
            if (!versions.isEmpty() && versions.get(0).getDownloadUrl() != null && !versions.get(0).getDownloadUrl().isEmpty()) {
                String resolved = versions.get(0).getDownloadUrl();
                plugin.getLogger().info("Resolved Spigot URL to Spiget latest version download for " + dependency.getDisplayName() + ": " + resolved);
                return resolved;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to fetch Spiget versions for " + dependency.getDisplayName() + ": " + e.getMessage());
        }

        String fallback = versionFetcher.getApiBase() + "/resources/" + resourceId + "/download";
        plugin.getLogger().info("Falling back to Spiget resource download for " + dependency.getDisplayName() + ": " + fallback);
        return fallback;
    }

    /**
     * Returns null when the file is acceptable, otherwise the first failing reason. The checks run
     * in order: file missing, empty, under four bytes, wrong ZIP signature, unreadable as a jar,
     * or no plugin.yml at the archive root. Only the presence of plugin.yml is checked, not its
     * contents.
     */
    private String validateDownloadedPluginFile(File file, String pluginDisplayName, String finalUrl, String contentType, String contentDisposition) {
        if (file == null || !file.exists()) {
            return "Downloaded file is missing on disk";
        }

        long size = file.length();
        if (size <= 0) {
            return "Downloaded file is empty";
        }

        byte[] header = new byte[4];
        try (FileInputStream fis = new FileInputStream(file)) {
            int read = fis.read(header);
            if (read < 4) {
                return "Downloaded file is too small to be a valid JAR";
            }
        } catch (IOException e) {
            return "Failed to read downloaded file: " + e.getMessage();
        }

        // The first two bytes must match, and the next two must each be one of the listed values.
        // Anything else, such as an HTML page, is rejected with its opening text quoted through
        // readTextSnippet.
        boolean isZip = header[0] == 0x50 && header[1] == 0x4B &&
                (header[2] == 0x03 || header[2] == 0x05 || header[2] == 0x07) &&
                (header[3] == 0x04 || header[3] == 0x06 || header[3] == 0x08);
        if (!isZip) {
            String snippet = readTextSnippet(file, 256);
            StringBuilder sb = new StringBuilder();
            sb.append("Downloaded content is not a JAR/ZIP");
            if (contentType != null && !contentType.isEmpty()) {
                sb.append(" (content-type=").append(contentType).append(")");
            }
            if (finalUrl != null && !finalUrl.isEmpty()) {
                sb.append(" from ").append(finalUrl);
            }
            if (snippet != null && !snippet.isEmpty()) {
                sb.append("; starts with: ").append(snippet);
            }
            return sb.toString();
        }

        // Opening the file as a JarFile catches archives that start with the right bytes but are
        // truncated or corrupt.
        try (JarFile jarFile = new JarFile(file)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");
            if (pluginYml == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Invalid Bukkit plugin: plugin.yml not found");
                if (finalUrl != null && !finalUrl.isEmpty()) {
                    sb.append(" (url=").append(finalUrl).append(")");
                }
                if (contentDisposition != null && !contentDisposition.isEmpty()) {
                    sb.append(" (content-disposition=").append(contentDisposition).append(")");
                }
                return sb.toString();
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Downloaded file is not a readable JAR: ").append(e.getMessage());
            if (finalUrl != null && !finalUrl.isEmpty()) {
                sb.append(" (url=").append(finalUrl).append(")");
            }
            return sb.toString();
        }

        return null;
    }

    /**
     * Decodes up to maxBytes as UTF-8, collapses every run of whitespace to one space, and cuts
     * the text at 200 characters plus an ellipsis. A read failure or an empty file gives an empty
     * string, which the caller then leaves out. A multi-byte character split at the byte limit
     * decodes as a replacement character.
     */
    private String readTextSnippet(File file, int maxBytes) {
        if (maxBytes <= 0) {
            return "";
        }
        byte[] buf = new byte[maxBytes];
        int read;
        try (FileInputStream fis = new FileInputStream(file)) {
            read = fis.read(buf);
        } catch (IOException e) {
            return "";
        }
        if (read <= 0) {
            return "";
        }
        String s = new String(buf, 0, read, StandardCharsets.UTF_8);
        s = s.replaceAll("\\s+", " ").trim();
        if (s.length() > 200) {
            s = s.substring(0, 200) + "...";
        }
        return s;
    }

    /**
     * Sets loading at once on the worker thread, then checks the file and loads it in a task on
     * the server's main thread, where most Bukkit API calls have to run. There are three outcomes:
     * loaded, with pluginLoaded set to true; download_complete with a load-failed message when the
     * loader refuses or throws, leaving the jar in place; or error when the jar is missing.
     */
    private void autoLoadPlugin(PluginDependency dependency, DownloadProgress progress) {
        progress.setStatus("loading");
        String loadingMsg = messageService != null
            ? messageService.getMessage("plugins.download.loading", (Object) dependency.getDisplayName())
            : "Loading plugin " + dependency.getDisplayName() + "...";
        progress.setLoadMessage(loadingMsg);

        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    File pluginsFolder = plugin.getDataFolder().getParentFile();
                    // Looks only for the display-name jar, the same name downloadPluginAsync
                    // writes.
                    File pluginFile = new File(pluginsFolder, dependency.getDisplayName() + ".jar");

                    if (!pluginFile.exists()) {
                        String notFoundMsg = messageService != null
                            ? messageService.getMessage("plugins.download.file_not_found")
                            : "Plugin file not found after download";
                        progress.setError(notFoundMsg);
                        return;
                    }

                    // A failure reported in the result and an exception thrown here both end in
                    // the same download_complete state; only the message text differs.
                    PluginLoader.LoadResult result = pluginLoader.safeLoadPlugin(pluginFile);

                    if (result.isSuccess()) {
                        progress.setPluginLoaded(true);
                        progress.setStatus("loaded");
                        String successMsg = messageService != null
                            ? messageService.getMessage("plugins.download.load_success", (Object) dependency.getDisplayName())
                            : "Plugin " + dependency.getDisplayName() + " loaded and enabled successfully!";
                        progress.setLoadMessage(successMsg);

                        plugin.getLogger().info("Auto-loaded plugin: " + dependency.getDisplayName());
                    } else {
                        progress.setStatus("download_complete");
                        String failedMsg = messageService != null
                            ? messageService.getMessage("plugins.download.load_failed", (Object) result.getMessage())
                            : "Plugin downloaded but loading failed: " + result.getMessage() + ". Server restart required.";
                        progress.setLoadMessage(failedMsg);

                        plugin.getLogger().warning("Failed to auto-load plugin " + dependency.getDisplayName() + ": " + result.getMessage());
                    }
                } catch (Exception e) {
                    progress.setStatus("download_complete");
                    String failedMsg = messageService != null
                        ? messageService.getMessage("plugins.download.load_failed", (Object) e.getMessage())
                        : "Plugin downloaded but loading failed: " + e.getMessage() + ". Server restart required.";
                    progress.setLoadMessage(failedMsg);

                    plugin.getLogger().warning("Exception during auto-load of " + dependency.getDisplayName() + ": " + e.getMessage());
                }
            }
        }.runTask(plugin);
    }

    /**
     * Passes the name straight to the shared PluginLoader without a catalogue lookup, so any
     * plugin name is accepted here.
     */
    public PluginLoader.LoadResult loadPlugin(String pluginName) {
        return pluginLoader.safeLoadPlugin(pluginName);
    }

    public boolean isPluginActive(String pluginName) {
        return pluginLoader.isPluginEnabled(pluginName);
    }

    /**
     * Makes the same catalogue checks as downloadPlugin, with its own message for manual entries.
     * Otherwise the worker unloads the running plugin on the main thread and waits for that. It
     * then downloads from the catalogue URL, removes an old jar stored under a different name, and
     * schedules the load of the new jar.
     */
    public String updatePlugin(String pluginName) {
        PluginDependency dependency = null;
        for (PluginDependency dep : PluginDependency.values()) {
            if (dep.getDisplayName().equalsIgnoreCase(pluginName)) {
                dependency = dep;
                break;
            }
        }

        if (dependency == null) {
            return messageService != null
                ? messageService.getMessage("plugins.unknown", (Object) pluginName)
                : "Unknown plugin: " + pluginName;
        }

        if (!dependency.isAutoInstallable()) {
            return messageService != null
                ? messageService.getMessage("plugins.manual_update_required")
                : "This plugin requires manual update";
        }

        Plugin installedPlugin = findPluginByAliases(dependency.getAliases());
        // A plugin not found on the server is treated as a fresh install with auto-load. The id
        // returned here comes from downloadPlugin, so callers poll the same way in both cases.
        if (installedPlugin == null) {
            return downloadPlugin(pluginName, true);
        }

        String downloadId = UUID.randomUUID().toString();
        DownloadProgress progress = new DownloadProgress();
        progress.setPluginName(pluginName);
        progress.setAutoLoadRequested(true);

        final PluginDependency finalDependency = dependency;

        activeDownloads.put(downloadId, progress);

        new Thread(() -> {
            try {
                progress.setStatus("unloading");
                String unloadingMsg = messageService != null
                    ? messageService.getMessage("plugins.download.unloading", (Object) pluginName)
                    : "Unloading " + pluginName + "...";
                progress.setLoadMessage(unloadingMsg);

                // Carries the result of the main-thread unload back to this worker. It is always
                // completed with true or false, never with an exception.
                CompletableFuture<Boolean> unloadFuture = new CompletableFuture<>();

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        try {
                            pluginLoader.unloadPlugin(installedPlugin);
                            unloadFuture.complete(true);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to unload plugin " + pluginName + ": " + e.getMessage());
                            unloadFuture.complete(false);
                        }
                    }
                }.runTask(plugin);

                // Waits at most ten seconds; a timeout throws out of the worker and ends as an
                // update error. A false result only logs a warning, and the update continues with
                // the plugin possibly still loaded.
                boolean unloaded = unloadFuture.get(10, TimeUnit.SECONDS);
                if (!unloaded) {
                    plugin.getLogger().warning("Could not unload " + pluginName + ", continuing with update anyway");
                }

                Thread.sleep(500);

                // Always uses the catalogue URL, so updates cannot pick a version. Any download or
                // validation failure throws, which skips both the old-jar removal and the load.
                downloadPluginAsync(finalDependency, progress);

                // Un jar installé sous un autre nom (avec sa version, par exemple) est retiré : le plugin ne sera pas chargé deux fois
                File installedJar = pluginLoader.getPluginFile(installedPlugin).orElse(null);
                // An old jar already named like the new target is kept, because the download has
                // just replaced that very file.
                if (installedJar != null && !installedJar.getName().equals(finalDependency.getDisplayName() + ".jar")) {
                    Files.deleteIfExists(installedJar.toPath());
                }

                // Scheduled only after any differently named old jar has been deleted.
                autoLoadPlugin(finalDependency, progress);

            } catch (Exception e) {
                String errorMsg = messageService != null
                    ? messageService.getMessage("plugins.download.update_error", (Object) e.getMessage())
                    : "Update error: " + e.getMessage();
                progress.setError(errorMsg);
                plugin.getLogger().severe("Failed to update " + pluginName + ": " + e.getMessage());
                e.printStackTrace();
            }
        }).start();

        return downloadId;
    }

    /**
     * Returns null for an unknown or cleared id.
     */
    public DownloadProgress getDownloadProgress(String downloadId) {
        return activeDownloads.get(downloadId);
    }

    /**
     * The only place entries are removed. Until it is called, a finished entry stays in the map
     * and can still be polled.
     */
    public void clearDownload(String downloadId) {
        activeDownloads.remove(downloadId);
    }

    /**
     * Fetches available versions for a Spigot plugin.
     *
     * @param pluginName The display name of the plugin
     * @return A list of available versions, or an empty list if the plugin is unknown or not a Spigot resource
     */
    public List<SpigotVersionFetcher.VersionInfo> getPluginVersions(String pluginName) {
        PluginDependency dependency = null;
        for (PluginDependency dep : PluginDependency.values()) {
            if (dep.getDisplayName().equalsIgnoreCase(pluginName)) {
                dependency = dep;
                break;
            }
        }

        if (dependency == null) {
            plugin.getLogger().warning("Unknown plugin: " + pluginName);
            return new ArrayList<>();
        }

        // Uses the raw catalogue URL rather than downloadUrlOf, and only URLs containing
        // spigotmc.org qualify. In this catalogue those are the two entries that point at resource
        // pages.
        String downloadUrl = dependency.getDownloadUrl();
        if (downloadUrl == null || downloadUrl.isEmpty() || !downloadUrl.contains("spigotmc.org")) {
            plugin.getLogger().info("Plugin " + pluginName + " does not support version selection (not a Spigot resource)");
            return new ArrayList<>();
        }

        // Makes the network call on the caller's thread. isKnownDownloadUrl reaches it from the
        // download worker, not from the server's main thread.
        return versionFetcher.fetchVersionsByUrl(downloadUrl);
    }
}
