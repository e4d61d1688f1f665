/*
 * Builds the chest-style land menus shown to players and routes their clicks back to actions. Each
 * open method fills a new inventory from LandManager data and localized MessageService text, then
 * opens it for the player. handleLandMenuClick later works out which menu was clicked only by
 * comparing the inventory title with those same localized titles, so the builders and the handler
 * depend on identical message keys. A click either opens another menu, shows borders through
 * LandBorderVisualizer, or hands the work to the land command through performCommand. Land items
 * carry their id only inside their display name, which the click handler parses back.
 */
package fr.elrelia.inventory;

import fr.elrelia.i18n.MessageService;
import fr.elrelia.land.Land;
import fr.elrelia.land.LandBorderVisualizer;
import fr.elrelia.land.LandManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Gestionnaire pour les menus de gestion de terrains
 */
public class LandMenuManager {
    
    /**
     * These collaborators are set once in the constructor and never reassigned; the class keeps no
     * per-player state, so one instance serves every player.
     */
    private final LandManager landManager;
    private final LandBorderVisualizer borderVisualizer;
    private final MessageService messageService;
    
    public static final String LAND_MAIN_MENU = "land_main";
    public static final String MY_LANDS_MENU = "my_lands";
    public static final String AVAILABLE_LANDS_MENU = "available_lands";
    public static final String ADMIN_LAND_MENU = "admin_land";
    
    public LandMenuManager(LandManager landManager, LandBorderVisualizer borderVisualizer, MessageService messageService) {
        this.landManager = landManager;
        this.borderVisualizer = borderVisualizer;
        this.messageService = messageService;
    }
    
    /**
     * Ouvre le menu principal des terrains
     */
    public void openMainLandMenu(Player player) {
        // Read once at the start; it only decides whether slot 14 gets the admin button, and the
        // click handler checks the permission again on its own.
        boolean isAdmin = player.hasPermission("elrelia.admin.land");
        
        String title = messageService.getMessage("land.menu.main.title");
        // Three rows of 27 slots with no holder; the slots used below (10, 12, 14, 16, 22) must
        // stay in step with the switch for this title in handleLandMenuClick.
        Inventory inv = Bukkit.createInventory(null, 27, title);
        
        // Mes terrains
        ItemStack myLandsItem = createMenuItem(Material.MAP, 
            messageService.getMessage("land.menu.main.my_lands"),
            messageService.getMessage("land.menu.main.my_lands.lore"));
        inv.setItem(10, myLandsItem);
        
        // Terrains disponibles
        ItemStack availableLandsItem = createMenuItem(Material.GRASS_BLOCK, 
            messageService.getMessage("land.menu.main.available_lands"),
            messageService.getMessage("land.menu.main.available_lands.lore"));
        inv.setItem(12, availableLandsItem);
        
        // Administration (si permission)
        if (isAdmin) {
            ItemStack adminItem = createMenuItem(Material.COMMAND_BLOCK, 
                messageService.getMessage("land.menu.main.admin"),
                messageService.getMessage("land.menu.main.admin.lore"));
            inv.setItem(14, adminItem);
        }
        
        // Terrains à proximité
        ItemStack nearbyLandsItem = createMenuItem(Material.ENDER_EYE, 
            messageService.getMessage("land.menu.main.nearby_lands"),
            messageService.getMessage("land.menu.main.nearby_lands.lore"));
        // Clicking this slot opens no menu: it runs showNearbyLands, which reports in chat and
        // closes the inventory.
        inv.setItem(16, nearbyLandsItem);
        
        // Bouton retour
        ItemStack backItem = createMenuItem(Material.ARROW, 
            messageService.getMessage("menu.back"), "");
        // The empty lore string makes createMenuItem leave out lore entirely; in this top-level
        // menu the back button just closes the inventory.
        inv.setItem(22, backItem);
        
        player.openInventory(inv);
    }
    
    /**
     * Ouvre le menu des terrains du joueur
     */
    public void openMyLandsMenu(Player player) {
        UUID playerUUID = player.getUniqueId();
        // The order of this list decides slot order; every entry is drawn as an owned (emerald)
        // item.
        List<Land> playerLands = landManager.getLandsByOwner(playerUUID);
        
        String title = messageService.getMessage("land.menu.my_lands.title");
        // Rounds the land count up to whole rows of 9, adds one row for the back button, then
        // clamps to 18..54: 0 lands give 0+9=9, raised to 18; 10 lands give ((10+8)/9)*9+9 = 27;
        // 50 lands give 6*9+9 = 63, capped at 54.
        int size = Math.min(54, Math.max(18, ((playerLands.size() + 8) / 9) * 9 + 9)); // Taille adaptée + ligne du retour
        Inventory inv = Bukkit.createInventory(null, size, title);
        
        // Afficher les terrains du joueur
        for (int i = 0; i < playerLands.size() && i < size - 9; i++) {
            Land land = playerLands.get(i);
            ItemStack landItem = createLandItem(land, true);
            inv.setItem(i, landItem);
        }
        
        // Bouton retour
        ItemStack backItem = createMenuItem(Material.ARROW, 
            messageService.getMessage("menu.back"), "");
        // size - 5 is the middle slot of the last row: 13 for 18 slots, 22 for 27, 49 for 54; the
        // handler recognises it by its ARROW material, not by this slot.
        inv.setItem(size - 5, backItem);
        
        player.openInventory(inv);
    }
    
    /**
     * Ouvre le menu des terrains disponibles
     */
    public void openAvailableLandsMenu(Player player) {
        List<Land> availableLands = landManager.getAvailableLands();
        
        String title = messageService.getMessage("land.menu.available_lands.title");
        // Same sizing as openMyLandsMenu: 12 available lands give ((12+8)/9)*9+9 = 27 slots, with
        // lands in slots 0 to 11 and the back button in slot 22.
        int size = Math.min(54, Math.max(18, ((availableLands.size() + 8) / 9) * 9 + 9)); // Taille adaptée + ligne du retour
        Inventory inv = Bukkit.createInventory(null, size, title);
        
        // Afficher les terrains disponibles
        for (int i = 0; i < availableLands.size() && i < size - 9; i++) {
            Land land = availableLands.get(i);
            // false selects the grass-block look with a price line; the click handler relies on
            // GRASS_BLOCK to recognise a land offered for purchase.
            ItemStack landItem = createLandItem(land, false);
            inv.setItem(i, landItem);
        }
        
        // Bouton retour
        ItemStack backItem = createMenuItem(Material.ARROW, 
            messageService.getMessage("menu.back"), "");
        inv.setItem(size - 5, backItem);
        
        player.openInventory(inv);
    }
    
    /**
     * Ouvre le menu d'administration des terrains
     */
    public void openAdminLandMenu(Player player) {
        // The method is public, so it checks the permission itself instead of trusting its caller;
        // without it the player gets an error and no inventory opens.
        if (!player.hasPermission("elrelia.admin.land")) {
            player.sendMessage(ChatColor.RED + messageService.getMessage("error.no_permission"));
            return;
        }
        
        String title = messageService.getMessage("land.menu.admin.title");
        // Slots 10, 12, 14 and 22 below must stay aligned with the admin branch of
        // handleLandMenuClick.
        Inventory inv = Bukkit.createInventory(null, 27, title);
        
        // Créer un terrain
        ItemStack createItem = createMenuItem(Material.WOODEN_AXE, 
            messageService.getMessage("land.menu.admin.create"),
            messageService.getMessage("land.menu.admin.create.lore"));
        inv.setItem(10, createItem);
        
        // Gérer les terrains
        ItemStack manageItem = createMenuItem(Material.BOOK, 
            messageService.getMessage("land.menu.admin.manage"),
            messageService.getMessage("land.menu.admin.manage.lore"));
        inv.setItem(12, manageItem);
        
        // Statistiques
        ItemStack statsItem = createMenuItem(Material.PAPER, 
            messageService.getMessage("land.menu.admin.stats"),
            messageService.getMessage("land.menu.admin.stats.lore"));
        inv.setItem(14, statsItem);
        
        // Bouton retour
        ItemStack backItem = createMenuItem(Material.ARROW, 
            messageService.getMessage("menu.back"), "");
        inv.setItem(22, backItem);
        
        player.openInventory(inv);
    }
    
    
    /**
     * Affiche les terrains à proximité du joueur
     */
    private void showNearbyLands(Player player) {
        Location location = player.getLocation();
        // Shifting right by 4 divides by 16 rounding toward negative infinity, giving the chunk
        // coordinate: block 37 is chunk 2, block -1 is chunk -1, block -17 is chunk -2.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        String worldName = location.getWorld().getName();
        
        // The query covers only the chunk the player is standing in.
        List<Land> nearbyLands = landManager.getLandsInChunk(chunkX, chunkZ, worldName);
        
        if (nearbyLands.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + messageService.getMessage("land.nearby.none"));
        } else {
            borderVisualizer.showMultipleLandBorders(player, nearbyLands);
            String message = messageService.getMessage("land.nearby.showing")
                .replace("{count}", String.valueOf(nearbyLands.size()));
            player.sendMessage(ChatColor.GREEN + message);
        }
        
        // The inventory is closed in both branches so the player sees the chat message and any
        // borders.
        player.closeInventory();
    }
    
    /**
     * Crée un item représentant un terrain
     */
    private ItemStack createLandItem(Land land, boolean isOwned) {
        // The material is the marker the click handler uses to tell owned items (emerald) from
        // purchasable ones (grass).
        Material material = isOwned ? Material.EMERALD_BLOCK : Material.GRASS_BLOCK;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            // The rendered title must contain '#' followed by the numeric id, because
            // handleLandMenuClick reads the id back from the display name with that pattern.
            String title = messageService.getMessage("land.item.title")
                .replace("{id}", String.valueOf(land.getId()))
                .replace("{world}", land.getWorldName());
            meta.setDisplayName(ChatColor.GREEN + title);
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + messageService.getMessage("land.item.coordinates")
                .replace("{minX}", String.valueOf(land.getMinX()))
                .replace("{maxX}", String.valueOf(land.getMaxX()))
                .replace("{minZ}", String.valueOf(land.getMinZ()))
                .replace("{maxZ}", String.valueOf(land.getMaxZ())));
            lore.add(ChatColor.GRAY + messageService.getMessage("land.item.size")
                .replace("{width}", String.valueOf(land.getWidth()))
                .replace("{length}", String.valueOf(land.getLength()))
                .replace("{area}", String.valueOf(land.getArea())));
            
            if (isOwned) {
                lore.add("");
                lore.add(ChatColor.YELLOW + messageService.getMessage("land.item.click_to_visualize"));
                lore.add(ChatColor.GRAY + messageService.getMessage("land.item.visualize_duration"));
            } else {
                lore.add(ChatColor.GRAY + messageService.getMessage("land.item.price")
                    .replace("{price}", String.format("%.2f", land.getPrice())));
                lore.add("");
                lore.add(ChatColor.YELLOW + messageService.getMessage("land.item.click_to_purchase"));
            }
            
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Crée un item de menu
     */
    private ItemStack createMenuItem(Material material, String name, String loreText) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(ChatColor.GREEN + name);
            // An empty lore string leaves the item without lore instead of adding one blank gray
            // line; loreText must not be null or this call throws.
            if (!loreText.isEmpty()) {
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + loreText);
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Gère l'interaction avec les menus de terrains
     */
    public boolean handleLandMenuClick(Player player, String inventoryTitle, int slot, ItemStack clickedItem) {
        // Empty slots are never handled, so false is returned before any title lookup.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return false;
        }
        
        // Menu principal des terrains
        if (inventoryTitle.equals(messageService.getMessage("land.menu.main.title"))) {
            switch (slot) {
                case 10 -> { // Mes terrains
                    openMyLandsMenu(player);
                    return true;
                }
                case 12 -> { // Terrains disponibles
                    openAvailableLandsMenu(player);
                    return true;
                }
                case 14 -> { // Admin
                    // Non-admins have no item in slot 14 and are normally stopped by the
                    // empty-slot check already; this check still makes such a click a no-op that
                    // counts as handled.
                    if (player.hasPermission("elrelia.admin.land")) {
                        openAdminLandMenu(player);
                    }
                    return true;
                }
                case 16 -> { // Terrains à proximité
                    showNearbyLands(player);
                    return true;
                }
                case 22 -> { // Retour
                    // Back from the main menu closes the inventory, whereas back in each submenu
                    // returns here.
                    player.closeInventory();
                    return true;
                }
            }
        }
        
        // Menu mes terrains
        else if (inventoryTitle.equals(messageService.getMessage("land.menu.my_lands.title"))) {
            // Submenus change size with the number of lands, so the back button is found by
            // material instead of slot number.
            if (clickedItem.getType() == Material.ARROW) { // Retour
                openMainLandMenu(player);
                return true;
            }
            
            if (clickedItem.getType() == Material.EMERALD_BLOCK) { // Terrain
                // Extraire l'ID du terrain depuis le nom
                String displayName = clickedItem.getItemMeta().getDisplayName();
                try {
                    // Keeps only the digits after the last '#' that is followed by digits, e.g.
                    // "Land #12 world" becomes "12"; with no such match the name comes back
                    // unchanged and parseInt throws, as it also does for a number too large for an
                    // int.
                    String idStr = displayName.replaceAll(".*#(\\d+).*", "$1");
                    int landId = Integer.parseInt(idStr);
                    Land land = landManager.getLandById(landId);
                    
                    // Ownership is checked again at click time, so a land that is missing or no
                    // longer owned is ignored while the click still counts as handled.
                    if (land != null && land.isOwner(player.getUniqueId())) {
                        borderVisualizer.showLandBorders(player, land);
                        player.closeInventory();
                        player.sendMessage(ChatColor.GREEN + messageService.getMessage("land.borders_shown"));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + messageService.getMessage("error.invalid_land"));
                }
                return true;
            }
        }
        
        // Menu terrains disponibles
        else if (inventoryTitle.equals(messageService.getMessage("land.menu.available_lands.title"))) {
            if (clickedItem.getType() == Material.ARROW) { // Retour
                openMainLandMenu(player);
                return true;
            }
            
            if (clickedItem.getType() == Material.GRASS_BLOCK) { // Terrain à acheter
                String displayName = clickedItem.getItemMeta().getDisplayName();
                try {
                    String idStr = displayName.replaceAll(".*#(\\d+).*", "$1");
                    int landId = Integer.parseInt(idStr);
                    Land land = landManager.getLandById(landId);
                    
                    // Only unowned lands start a purchase, and the purchase itself is left to the
                    // land buy command run as the player, so it goes through that command's normal
                    // dispatch and permission checks.
                    if (land != null && !land.isOwned()) {
                        player.closeInventory();
                        // Exécuter la commande d'achat
                        player.performCommand("land buy " + landId);
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + messageService.getMessage("error.invalid_land"));
                }
                return true;
            }
        }
        
        // Menu admin
        else if (inventoryTitle.equals(messageService.getMessage("land.menu.admin.title"))) {
            // Checked on every click, so a player who lost the permission while the menu was open
            // is simply closed out.
            if (!player.hasPermission("elrelia.admin.land")) {
                player.closeInventory();
                return true;
            }
            
            switch (slot) {
                case 10 -> { // Créer un terrain
                    // No land is created from the menu; the player only receives help text in
                    // chat.
                    player.closeInventory();
                    player.sendMessage(ChatColor.YELLOW + messageService.getMessage("land.admin.create_help"));
                    return true;
                }
                case 12 -> { // Gérer les terrains
                    player.closeInventory();
                    player.performCommand("land list");
                    return true;
                }
                case 14 -> { // Statistiques
                    player.closeInventory();
                    player.performCommand("land stats");
                    return true;
                }
                case 22 -> { // Retour
                    openMainLandMenu(player);
                    return true;
                }
            }
        }
        
        // Reached when the title is not a land menu or the clicked slot or material has no action.
        return false;
    }
    
    /**
     * Vérifie si c'est un menu de terrains
     */
    public boolean isLandMenu(String title) {
        // Returns false for a null title and otherwise tests the same four localized titles that
        // handleLandMenuClick compares against.
        return title != null && (
            title.equals(messageService.getMessage("land.menu.main.title")) ||
            title.equals(messageService.getMessage("land.menu.my_lands.title")) ||
            title.equals(messageService.getMessage("land.menu.available_lands.title")) ||
            title.equals(messageService.getMessage("land.menu.admin.title"))
        );
    }
    
    /**
     * No per-player state is kept, so closing a menu needs no cleanup.
     */
    public void closeMenu(Player player) {
        // Aucune action nécessaire
    }
    
    /**
     * Adapter for callers with a wider click signature; inventorySize and clickType do not affect
     * the result.
     */
    public boolean handleLandClick(Player player, int slot, ItemStack clickedItem, int inventorySize, String title, ClickType clickType) {
        return handleLandMenuClick(player, title, slot, clickedItem);
    }
}
