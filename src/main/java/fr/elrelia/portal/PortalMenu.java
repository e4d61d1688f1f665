/*
 * Builds a 27-slot chest menu and handles clicks in it. The menu lists portals in the player's
 * current world with their block coordinates, distance and trip cost, plus a create button and a
 * back button. Clicks go to PortalCommand: the nether star starts free admin creation or paid
 * creation, and an ender pearl teleports to the portal named in its display name. The arrow
 * reopens the plugin's custom inventory. The click handler recognises the menu only by its title
 * text and each button only by its material, so openMenu and onInventoryClick must stay in step.
 */
package fr.elrelia.portal;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.economy.EconomyConfiguration;
import fr.elrelia.i18n.MessageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Menu pour afficher tous les portails disponibles
 */
public class PortalMenu implements Listener {

    private final PortalCommand portalCommand;
    private final PortalDatabase portalDatabase;
    private final Plugin plugin;
    private final EconomyConfiguration economyConfiguration;
    private final Economy economy;
    private final MessageService messageService;

    public PortalMenu(Plugin plugin, PortalCommand portalCommand, PortalDatabase portalDatabase, EconomyConfiguration economyConfiguration, Economy economy, MessageService messageService) {
        this.plugin = plugin;
        this.portalCommand = portalCommand;
        this.portalDatabase = portalDatabase;
        this.economyConfiguration = economyConfiguration;
        this.economy = economy;
        this.messageService = messageService;
    }

    /**
     * Ouvre le menu des portails pour un joueur
     */
    public void openMenu(Player player) {
        // The map is only read here, never changed.
        Map<String, Location> portals = portalDatabase.getAllPortals();

        // Créer l'inventaire (27 slots)
        Inventory inv = Bukkit.createInventory(null, 27, messageService.getMessage("portal.menu.title"));

        // Remplir avec du verre gris (fond)
        ItemStack background = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta bgMeta = background.getItemMeta();
        if (bgMeta != null) {
            bgMeta.setDisplayName("§0");
            background.setItemMeta(bgMeta);
        }

        // Every slot is filled with glass first, and portal items and buttons then overwrite the
        // slots they use.
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, background);
        }

        // Ajouter les portails existants
        String currencySymbol = economyConfiguration.getCurrencySymbol();
        // slot counts placed portals only, because the world check skips a portal before slot++ is
        // reached.
        int slot = 0;

        for (String name : portals.keySet()) {
            // At most 21 portal items go into slots 0 to 20. This keeps them clear of the create
            // button at 22 and the back button at 26, so slots 21 and 23 to 25 stay glass.
            if (slot >= 21) break; // Limiter à 21 portails

            Location portalLoc = portals.get(name);
            // Location.distance needs both locations in the same world, and teleportPlayerToPortal
            // refuses other worlds in the same way.
            if (portalLoc.getWorld() != player.getWorld()) continue; // Portails du monde du joueur seulement
            ItemStack item = new ItemStack(Material.ENDER_PEARL);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                // onInventoryClick strips the §b§l prefix to recover the portal name.
                meta.setDisplayName("§b§l" + name);
                double distance = player.getLocation().distance(portalLoc);
                
                // Utiliser la formule proportionnelle de la téléportation
                double costPerTenBlocks = plugin.getConfig().getDouble("teleport.cost-per-10-blocks", 10);
                // This uses the same formula and default as teleportPlayerToPortal, so the shown
                // cost matches the charge if the player does not move. For example, 25 blocks
                // gives ceil(2.5) = 3 steps, and 3 × 10 = 30.
                double cost = Math.ceil(distance / 10.0) * costPerTenBlocks;

                List<String> lore = new ArrayList<>();
                // Block coordinates are floored integers, while the distance uses the exact
                // positions.
                lore.add(messageService.getMessage("portal.menu.location") + " " + portalLoc.getBlockX() + ", " + portalLoc.getBlockY() + ", " + portalLoc.getBlockZ());
                lore.add(messageService.getMessage("portal.menu.distance") + " §e" + String.format("%.1f", distance) + " blocks");
                lore.add(messageService.getMessage("portal.menu.cost") + " §e" + String.format("%.2f", cost) + " " + currencySymbol);
                lore.add("");
                lore.add(messageService.getMessage("portal.menu.click_teleport"));
                meta.setLore(lore);
                item.setItemMeta(meta);
            }

            inv.setItem(slot++, item);
        }

        // Bouton "Créer un portail" (au centre)
        ItemStack createPortalItem = createPortalButton(player);
        inv.setItem(22, createPortalItem);

        // Bouton "Retour"
        ItemStack backBtn = createBackButton();
        inv.setItem(26, backBtn);

        player.openInventory(inv);
    }

    /**
     * Crée le bouton "Créer un portail"
     */
    private ItemStack createPortalButton(Player player) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(messageService.getMessage("portal.menu.create_button"));
            List<String> lore = new ArrayList<>();
            lore.add(messageService.getMessage("portal.menu.create_description"));
            
            // The lore only shows the price. The same permission check runs again on click to
            // choose the creation path.
            if (player.hasPermission("elrelia.admin")) {
                lore.add(messageService.getMessage("portal.menu.admin_cost_free"));
                lore.add(messageService.getMessage("portal.menu.admin_privilege"));
            } else {
                // The default 50000 matches startPortalCreation, so the price shown equals the
                // amount withdrawn.
                double creationCost = plugin.getConfig().getDouble("portal.creation-cost", 50000);
                String currencySymbol = economyConfiguration.getCurrencySymbol();
                lore.add(messageService.getMessage("portal.menu.cost") + " §e" + String.format("%.0f", creationCost) + " " + currencySymbol);
            }
            
            lore.add("");
            lore.add(messageService.getMessage("portal.menu.click_create"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Crée un bouton "Retour"
     */
    private ItemStack createBackButton() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(messageService.getMessage("portal.menu.back"));
            meta.setLore(Arrays.asList(messageService.getMessage("portal.menu.back_to_main")));
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Gère les clics sur le menu des portails
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Any inventory whose title contains either word counts as this menu, so the
        // "portal.menu.title" message must contain one of them.
        if (!title.contains("Portails") && !title.contains("Portals")) return;

        // The click is cancelled before the top-inventory check, so clicks in the player's own
        // inventory are blocked as well while the menu is open.
        event.setCancelled(true);
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;

        ItemStack currentItem = event.getCurrentItem();
        // Empty slots and background panes do nothing.
        if (currentItem == null || currentItem.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

        Player player = (Player) event.getWhoClicked();

        // Gérer le bouton "Créer un portail"
        if (currentItem.getType() == Material.NETHER_STAR) {
            // The menu closes before creation starts so the player can type the portal name in
            // chat, where PortalCommand's chat listener picks it up.
            player.closeInventory();
            
            // Si admin, créer gratuitement
            if (player.hasPermission("elrelia.admin")) {
                portalCommand.startAdminPortalCreation(player);
            } else {
                portalCommand.startPortalCreation(player);
            }
            return;
        }
        
        // Gérer le bouton "Retour"
        if (currentItem.getType() == Material.ARROW) {
            player.closeInventory();
            
            // Utiliser directement le manager d'inventaires personnalisés si disponible
            ElreLiaPlugin plugin = (ElreLiaPlugin) Bukkit.getPluginManager().getPlugin("ElreLia");
            // If the plugin named "ElreLia" or its inventory manager is missing, the click only
            // closes the menu and plays the sound.
            if (plugin != null && plugin.customInventoryManager != null) {
                plugin.customInventoryManager.openCustomInventory(player);
            }
            
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            return;
        }

        // Gérer les clics sur les portails
        if (currentItem.getType() != Material.ENDER_PEARL) return;

        // Removing the two color codes and trimming gives back the key that openMenu put in the
        // display name, as long as the portal name itself contains neither code.
        String portalName = currentItem.getItemMeta().getDisplayName()
                .replace("§b", "")
                .replace("§l", "")
                .trim();

        // Téléporter au portail
        portalCommand.teleportPlayerToPortal(player, portalName);
        // teleportPlayerToPortal reads the portal and the balance again, so a portal deleted, or a
        // balance changed since the menu opened, is handled there.
        player.closeInventory();
    }
}
