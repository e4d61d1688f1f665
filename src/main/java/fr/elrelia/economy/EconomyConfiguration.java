package fr.elrelia.economy;

import org.bukkit.plugin.Plugin;

/**
 * Configuration manager for economy settings.
 * Centralizes all economy-related configuration values.
 */
public class EconomyConfiguration {
    
    private final Plugin plugin;
    private String currencySymbol;
    
    public EconomyConfiguration(Plugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }
    
    /**
     * Loads configuration values from the plugin configuration.
     */
    private void loadConfig() {
        // Falls back to "$" when the key is absent.
        this.currencySymbol = plugin.getConfig().getString("economy.currency-symbol", "$");
    }
    
    /**
     * Re-reads the configuration values from the plugin configuration.
     */
    public void reloadConfig() {
        // Re-reads only what plugin.getConfig() currently holds in memory.
        loadConfig();
    }
    
    /**
     * Gets the currency symbol used throughout the economy.
     * @return the currency symbol
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }
    
    /**
     * Sets the currency symbol and saves it to config.yml.
     * @param symbol the new currency symbol
     */
    public void setCurrencySymbol(String symbol) {
        // The field and the in-memory config change even if saving fails. A failed save is only
        // logged, so the file may keep the old symbol.
        this.currencySymbol = symbol;
        plugin.getConfig().set("economy.currency-symbol", symbol);
        try {
            plugin.getConfig().save(plugin.getDataFolder() + "/config.yml");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save config: " + e.getMessage());
        }
    }
}
