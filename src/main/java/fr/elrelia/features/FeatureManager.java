package fr.elrelia.features;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages optional features that can be enabled/disabled via configuration.
 * This allows server owners to customize which features are active.
 */
public class FeatureManager {

    /**
     * Enum representing all optional features in ElreLia.
     */
    public enum Feature {
        /**
         * Each key is the config path segment in "features.<key>.enabled" and the string key used
         * by getAllFeatureStates and updateFeatureStates, so renaming one drops its saved state
         * and the feature goes back to the default.
         */
        LEADERBOARD("leaderboard", "Classements des joueurs"),
        INVENTORY("inventory", "Inventaire et transactions"),
        SHOP("shop", "Boutique de ressources"),
        JOBS("jobs", "Métiers et statistiques"),
        MAPS("maps", "Cartes d'exploration"),
        LANDS("lands", "Système de parcelles"),
        TIPS("tips", "Système de pourboires"),
        PORTALS("portals", "Téléportation par portails");

        private final String key;
        private final String displayName;

        Feature(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private final JavaPlugin plugin;
    /**
     * loadFromConfig fills this with one entry for every Feature, which saveToConfig relies on
     * when it reads each value back.
     */
    private final Map<Feature, Boolean> featureStates;

    /**
     * Creates a new FeatureManager.
     *
     * @param plugin The plugin instance
     */
    public FeatureManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.featureStates = new HashMap<>();
        // Must run before any isEnabled call so that each state reflects the config rather than
        // the in-memory default.
        loadFromConfig();
    }

    /**
     * Loads feature states from the configuration file.
     */
    public void loadFromConfig() {
        FileConfiguration config = plugin.getConfig();
        
        // Reloading overwrites every in-memory toggle, including changes not yet written by
        // saveToConfig.
        for (Feature feature : Feature.values()) {
            // A missing key counts as enabled, so a feature added to the enum is on for existing
            // configs until it is switched off.
            boolean enabled = config.getBoolean("features." + feature.getKey() + ".enabled", true);
            featureStates.put(feature, enabled);
        }
        
        plugin.getLogger().info("Feature states loaded from config");
    }

    /**
     * Saves feature states to the configuration file.
     */
    public void saveToConfig() {
        FileConfiguration config = plugin.getConfig();
        
        for (Feature feature : Feature.values()) {
            // Every feature is written, not just changed ones, so after a save the config lists
            // all keys explicitly.
            config.set("features." + feature.getKey() + ".enabled", featureStates.get(feature));
        }
        
        // This writes the whole plugin config to disk, including any other unsaved in-memory edits
        // to it.
        plugin.saveConfig();
        plugin.getLogger().info("Feature states saved to config");
    }

    /**
     * Checks if a feature is enabled.
     *
     * @param feature The feature to check
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled(Feature feature) {
        // The true default matches the default used by loadFromConfig.
        return featureStates.getOrDefault(feature, true);
    }

    /**
     * Enables a feature.
     *
     * @param feature The feature to enable
     */
    public void enable(Feature feature) {
        // This changes memory only. It is persisted only by saveToConfig and logs even when the
        // state was already true.
        featureStates.put(feature, true);
        plugin.getLogger().info("Feature enabled: " + feature.getDisplayName());
    }

    /**
     * Disables a feature.
     *
     * @param feature The feature to disable
     */
    public void disable(Feature feature) {
        featureStates.put(feature, false);
        plugin.getLogger().info("Feature disabled: " + feature.getDisplayName());
    }

    /**
     * Sets a feature's state.
     *
     * @param feature The feature to set
     * @param enabled The new state
     */
    public void setEnabled(Feature feature, boolean enabled) {
        if (enabled) {
            enable(feature);
        } else {
            disable(feature);
        }
    }

    /**
     * Gets all feature states.
     *
     * @return A map of feature keys to their enabled states
     */
    public Map<String, Boolean> getAllFeatureStates() {
        // The map is freshly built each time, so edits to it do not affect the manager.
        Map<String, Boolean> states = new HashMap<>();
        for (Feature feature : Feature.values()) {
            states.put(feature.getKey(), isEnabled(feature));
        }
        return states;
    }

    /**
     * Gets all features with their display names and states.
     *
     * @return A map with feature keys, display names, and enabled states
     */
    public Map<String, Map<String, Object>> getAllFeaturesDetails() {
        Map<String, Map<String, Object>> details = new HashMap<>();
        
        for (Feature feature : Feature.values()) {
            Map<String, Object> featureInfo = new HashMap<>();
            featureInfo.put("enabled", isEnabled(feature));
            featureInfo.put("displayName", feature.getDisplayName());
            details.put(feature.getKey(), featureInfo);
        }
        
        return details;
    }

    /**
     * Updates feature states from a map.
     *
     * @param updates A map of feature keys to new states
     */
    public void updateFeatureStates(Map<String, Boolean> updates) {
        // Only keys matching a Feature key exactly are applied, and unknown keys are ignored. A
        // null value throws NullPointerException when it is unboxed into setEnabled's boolean.
        for (Feature feature : Feature.values()) {
            if (updates.containsKey(feature.getKey())) {
                setEnabled(feature, updates.get(feature.getKey()));
            }
        }
    }
}
