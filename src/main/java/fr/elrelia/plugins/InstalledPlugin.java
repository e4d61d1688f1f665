/*
 * Captures a snapshot of one loaded Bukkit plugin's descriptive data, its enabled state and
 * optional compatibility details, and exposes it through getters and two map forms. Everything
 * except the latest-version pair is fixed at construction, so the enabled flag does not follow
 * later state changes. setLatestVersion is the only path that derives hasUpdate automatically.
 * toMap and toTelemetryMap serialise the current state; the telemetry form uses a reduced,
 * all-string set of fields.
 */
package fr.elrelia.plugins;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Represents a plugin that is actually installed on the Minecraft server.
 * Only installed plugins can be activated or deactivated.
 */
public class InstalledPlugin {
    
    private final String name;
    private final String version;
    private final String description;
    private final String author;
    private final String website;
    private final boolean enabled;
    private final boolean compatible;
    private final String compatibilityCategory;
    private final String spigotResourceId;
    /**
     * Stays null until setLatestVersion supplies a value; toMap then reports it as an empty
     * string.
     */
    private String latestVersion;
    private boolean hasUpdate;
    
    /**
     * Reads every descriptive value from the plugin's description once, so later changes to the
     * plugin are not reflected here. Authors are joined with a comma and a space, so [A, B]
     * becomes "A, B", and an empty author list becomes "Unknown".
     */
    public InstalledPlugin(Plugin bukkitPlugin, boolean compatible, String compatibilityCategory, String spigotResourceId) {
        this.name = bukkitPlugin.getName();
        this.version = bukkitPlugin.getDescription().getVersion();
        this.description = bukkitPlugin.getDescription().getDescription();
        this.author = bukkitPlugin.getDescription().getAuthors().isEmpty() 
            ? "Unknown" 
            : String.join(", ", bukkitPlugin.getDescription().getAuthors());
        this.website = bukkitPlugin.getDescription().getWebsite();
        this.enabled = bukkitPlugin.isEnabled();
        this.compatible = compatible;
        this.compatibilityCategory = compatibilityCategory;
        this.spigotResourceId = spigotResourceId;
        this.latestVersion = null;
        this.hasUpdate = false;
    }
    
    /**
     * Create InstalledPlugin from a Bukkit plugin (non-compatible)
     */
    public static InstalledPlugin fromBukkitPlugin(Plugin bukkitPlugin) {
        return new InstalledPlugin(bukkitPlugin, false, null, null);
    }
    
    /**
     * Create InstalledPlugin from a Bukkit plugin that is in the compatible list
     */
    public static InstalledPlugin fromCompatiblePlugin(Plugin bukkitPlugin, String category, String spigotResourceId) {
        return new InstalledPlugin(bukkitPlugin, true, category, spigotResourceId);
    }
    
    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getDescription() { return description; }
    public String getAuthor() { return author; }
    public String getWebsite() { return website; }
    public boolean isEnabled() { return enabled; }
    public boolean isCompatible() { return compatible; }
    public String getCompatibilityCategory() { return compatibilityCategory; }
    public String getSpigotResourceId() { return spigotResourceId; }
    public String getLatestVersion() { return latestVersion; }
    /**
     * Derives hasUpdate by plain string inequality, not by version ordering: with "1.2" installed,
     * a latest of "1.10" or "1.1" both set it true, while null clears it.
     */
    public void setLatestVersion(String latestVersion) { 
        this.latestVersion = latestVersion;
        this.hasUpdate = latestVersion != null && !latestVersion.equals(version);
    }
    public boolean hasUpdate() { return hasUpdate; }
    /**
     * Overrides the derived flag directly; a later setLatestVersion call recomputes and replaces
     * it.
     */
    public void setHasUpdate(boolean hasUpdate) { this.hasUpdate = hasUpdate; }
    
    /**
     * Convert to Map with all fields
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("version", version != null ? version : "");
        map.put("description", description != null ? description : "");
        map.put("author", author != null ? author : "");
        map.put("website", website != null ? website : "");
        map.put("enabled", enabled);
        map.put("compatible", compatible);
        map.put("compatibilityCategory", compatibilityCategory != null ? compatibilityCategory : "");
        map.put("spigotResourceId", spigotResourceId != null ? spigotResourceId : "");
        map.put("latestVersion", latestVersion != null ? latestVersion : "");
        map.put("hasUpdate", hasUpdate);
        return map;
    }
    
    /**
     * Convert to Map for telemetry (limited data)
     * Only includes: name, version, enabled and compatible status
     */
    public Map<String, String> toTelemetryMap() {
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("version", version != null ? version : "");
        map.put("enabled", String.valueOf(enabled));
        map.put("compatible", String.valueOf(compatible));
        return map;
    }
}
