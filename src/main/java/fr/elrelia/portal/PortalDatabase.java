/*
 * Keeps named portal locations in an in-memory map that mirrors the "portals" section of the
 * plugin configuration. The constructor fills the map once from the config. savePortal and
 * deletePortal change both the map and the config, then write the config to disk, while lookups
 * read only the map. Each portal is stored as a world name plus x, y and z, so yaw and pitch are
 * not kept.
 */
package fr.elrelia.portal;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Gère le stockage des portails dans config.yml
 */
public class PortalDatabase {

    /**
     * Maps each portal name to its location. After loading, lookups use only this map, so config
     * entries added by other means are not seen until a new instance loads them.
     */
    private final Map<String, Location> portals = new HashMap<>();
    private final Plugin plugin;
    private static final String CONFIG_PATH = "portals";

    public PortalDatabase(Plugin plugin) {
        this.plugin = plugin;
        loadPortals();
    }

    /**
     * Charge les portails depuis config.yml
     */
    private void loadPortals() {
        if (!plugin.getConfig().contains(CONFIG_PATH)) {
            plugin.getLogger().info("No portal found in config.");
            return;
        }

        ConfigurationSection portalsSection = plugin.getConfig().getConfigurationSection(CONFIG_PATH);
        // The key can exist without being a section, for example as a plain value, and then
        // nothing is loaded.
        if (portalsSection == null) return;

        // Keys are read non-recursively, so each direct child is one portal name. A missing
        // coordinate reads as 0.0 through getDouble.
        for (String portalName : portalsSection.getKeys(false)) {
            try {
                String worldName = portalsSection.getString(portalName + ".world");
                double x = portalsSection.getDouble(portalName + ".x");
                double y = portalsSection.getDouble(portalName + ".y");
                double z = portalsSection.getDouble(portalName + ".z");

                World world = Bukkit.getWorld(worldName);
                // The world must already be loaded when this runs. A portal whose world is not
                // found is kept out of memory, but its config entry stays.
                if (world == null) {
                    plugin.getLogger().warning("Le monde '" + worldName + "' n'existe pas. Portail '" + portalName + "' ignoré.");
                    continue;
                }

                Location loc = new Location(world, x, y, z);
                portals.put(portalName, loc);
                plugin.getLogger().info("Portail chargé: " + portalName);
            } catch (Exception e) {
                // A failure on one portal is logged, and the loop goes on with the next.
                plugin.getLogger().warning("Erreur lors du chargement du portail '" + portalName + "': " + e.getMessage());
            }
        }

        plugin.getLogger().info("Portails chargés: " + portals.size());
    }

    /**
     * Sauvegarde un portail dans config.yml
     */
    public void savePortal(String name, Location loc) {
        // put replaces any portal of the same name, and the four set calls overwrite its config
        // entry.
        portals.put(name, loc);
        
        plugin.getConfig().set(CONFIG_PATH + "." + name + ".world", loc.getWorld().getName());
        plugin.getConfig().set(CONFIG_PATH + "." + name + ".x", loc.getX());
        plugin.getConfig().set(CONFIG_PATH + "." + name + ".y", loc.getY());
        plugin.getConfig().set(CONFIG_PATH + "." + name + ".z", loc.getZ());
        
        // saveConfig writes the whole configuration file, so any other pending config changes are
        // written too.
        plugin.saveConfig();
        plugin.getLogger().info("Portail sauvegardé: " + name);
    }

    /**
     * Récupère un portail par nom
     */
    public Location getPortalLocation(String name) {
        return portals.get(name);
    }

    /**
     * Récupère tous les portails
     */
    public Map<String, Location> getAllPortals() {
        // Returns the internal map itself, so callers see later saves and deletions. Iteration
        // order is HashMap order.
        return portals;
    }

    /**
     * Supprime un portail
     */
    public void deletePortal(String name) {
        portals.remove(name);
        // Setting the parent path to null drops the world and all three coordinates together.
        plugin.getConfig().set(CONFIG_PATH + "." + name, null);
        plugin.saveConfig();
        plugin.getLogger().info("Portail supprimé: " + name);
    }
}
