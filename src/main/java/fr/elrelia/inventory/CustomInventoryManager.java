package fr.elrelia.inventory;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.FeatureAvailability;
import fr.elrelia.economy.SellMenuManager;
import fr.elrelia.features.FeatureManager;
import fr.elrelia.i18n.MessageService;
import fr.elrelia.shop.ShopMenuManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Gestionnaire des inventaires personnalisés
 */
public class CustomInventoryManager {
    /**
     * Maps each player to the menu instance last opened for them. isCustomInventory matches
     * against these instances, so only menus built here count.
     */
    private final Map<UUID, Inventory> openInventories = new HashMap<>();
    private ShopMenuManager shopMenuManager;
    private SellMenuManager sellMenuManager;
    private LandMenuManager landMenuManager;
    private FeatureAvailability featureAvailability = FeatureAvailability.unavailable();
    private FeatureManager featureManager;
    private MessageService messageService;
    
    /**
     * Définit le gestionnaire de menu de shop pour la gestion des commandes
     * @param shopMenuManager Le gestionnaire de menu de shop
     */
    public void setShopMenuManager(ShopMenuManager shopMenuManager) {
        this.shopMenuManager = shopMenuManager;
    }
    
    /**
     * Définit le gestionnaire de menu de vente pour la gestion des commandes
     * @param sellMenuManager Le gestionnaire de menu de vente
     */
    public void setSellMenuManager(SellMenuManager sellMenuManager) {
        this.sellMenuManager = sellMenuManager;
    }
    
    /**
     * Définit le gestionnaire de menu des terres pour la gestion des commandes
     * @param landMenuManager Le gestionnaire de menu des terres
     */
    public void setLandMenuManager(LandMenuManager landMenuManager) {
        this.landMenuManager = landMenuManager;
    }
    
    /**
     * Définit la disponibilité des fonctionnalités
     * @param featureAvailability Disponibilité des fonctionnalités
     */
    public void setFeatureAvailability(FeatureAvailability featureAvailability) {
        // Null is replaced with the unavailable default so the field is never null.
        // openCustomInventory reads it without a check.
        this.featureAvailability = featureAvailability != null ? featureAvailability : FeatureAvailability.unavailable();
    }
    
    /**
     * Définit le FeatureManager pour vérifier l'activation des fonctionnalités
     * @param featureManager Gestionnaire de fonctionnalités
     */
    public void setFeatureManager(FeatureManager featureManager) {
        this.featureManager = featureManager;
    }
    
    /**
     * Définit le MessageService pour la gestion des traductions
     * @param messageService Le service de messages
     */
    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }
    
    /**
     * Ouvre l'inventaire personnalisé pour un joueur
     * @param player Le joueur qui ouvre l'inventaire
     */
    public void openCustomInventory(Player player) {
        // Créer un inventaire de 27 slots (3 lignes)
        Inventory customInv = Bukkit.createInventory(null, 27, 
            messageService != null ? messageService.getMessage("inventory.main_menu") : "§6§lMenu Principal");
        
        // Vitre noire pour remplir tous les slots
        ItemStack background = createItem(Material.BLACK_STAINED_GLASS_PANE, "§0", null);
        // Every slot gets the filler first, and the icons set afterwards overwrite it.
        for (int i = 0; i < 27; i++) {
            customInv.setItem(i, background);
        }
        
        // Slot 0 : Tête du joueur
        customInv.setItem(0, createPlayerHead(player));
        
        // Ligne 1 : Fonctionnalités principales (slots 10-16)
        int currentSlot = 10;
        
        // Vérifier si l'économie est disponible ET si les modules Shop / Inventory sont activés
        boolean economyEnabled = featureAvailability.isEconomyAvailable();
        // Without a FeatureManager every module check is false, so shop, sell, jobs, lands and
        // portals icons never appear. Player shops depend only on featureAvailability.
        boolean shopFeatureEnabled = featureManager != null && featureManager.isEnabled(FeatureManager.Feature.SHOP);
        boolean inventoryFeatureEnabled = featureManager != null && featureManager.isEnabled(FeatureManager.Feature.INVENTORY);
        
        // Ajouter seulement si les deux conditions sont remplies
        if (economyEnabled && shopFeatureEnabled) {
            // Row-1 icons take slots 10, 12, 14 and 16 in this order, skipping disabled ones. For
            // example, with shop off and sell and jobs on, sell goes to 10 and jobs to 12.
            customInv.setItem(currentSlot, createShopIcon());
            currentSlot += 2;
        }
        
        if (economyEnabled && inventoryFeatureEnabled) {
            customInv.setItem(currentSlot, createSellIcon());
            currentSlot += 2;
        }
        
        // Métiers - vérifier si les métiers sont disponibles ET si le module Jobs est activé
        boolean jobsEnabled = featureAvailability.isJobsAvailable();
        boolean jobsModuleEnabled = featureManager != null && featureManager.isEnabled(FeatureManager.Feature.JOBS);
        
        if (jobsEnabled && jobsModuleEnabled) {
            customInv.setItem(currentSlot, createJobsIcon());
            currentSlot += 2; // Décalage pour le prochain élément
        }
        
        // Shop Player - vérifier si les shops joueurs sont disponibles
        boolean shopsEnabled = featureAvailability.isShopsAvailable();
        
        if (shopsEnabled && economyEnabled) { // Les shops joueurs nécessitent l'économie
            // The player-shop icon does not advance currentSlot. It is always the last row-1 icon,
            // at slot 16 at most.
            customInv.setItem(currentSlot, createPlayerShopIcon());
        }


        boolean landsModuleEnabled = featureManager != null && featureManager.isEnabled(FeatureManager.Feature.LANDS);
        if (landsModuleEnabled) {
            // Lands and portals use fixed slots, whatever number of row-1 icons was placed.
            customInv.setItem(20, createLandsIcon()); // Slot 20 = ligne 2, colonne 2
        }

        // Portails
        boolean portalsModuleEnabled = featureManager != null && featureManager.isEnabled(FeatureManager.Feature.PORTALS);
        if (portalsModuleEnabled) {
            customInv.setItem(22, createPortalIcon()); // Slot 22 = ligne 2, colonne 4
        }

        // Stocker l'inventaire et ouvrir
        openInventories.put(player.getUniqueId(), customInv);
        // The instance is stored before opening, so the click listener already recognizes it when
        // the view appears.
        player.openInventory(customInv);
    }
    
    /**
     * Crée l'icône d'achat du shop
     * @return Item stack pour l'icône
     */
    private ItemStack createShopIcon() {
        return createItem(
            Material.EMERALD,
            messageService != null ? messageService.getMessage("inventory.shop_buy_title") : "§a§lShop - Acheter",
            Arrays.asList(
                messageService != null ? messageService.getMessage("inventory.shop_buy_lore_1") : "§7Acheter des objets proposés",
                messageService != null ? messageService.getMessage("inventory.shop_buy_lore_2") : "§7par le serveur",
                "",
                messageService != null ? messageService.getMessage("inventory.shop_buy_click") : "§e§l» Cliquez pour ouvrir"
            )
        );
    }
    
    /**
     * Crée l'icône de vente du marché
     * @return Item stack pour l'icône
     */
    private ItemStack createSellIcon() {
        return createItem(
            Material.GOLD_INGOT,
            messageService != null ? messageService.getMessage("inventory.sell_market_title") : "§6§lMarché - Vendre",
            Arrays.asList(
                messageService != null ? messageService.getMessage("inventory.sell_market_lore_1") : "§7Vendre vos objets",
                messageService != null ? messageService.getMessage("inventory.sell_market_lore_2") : "§7au serveur",
                "§7",
                messageService != null ? messageService.getMessage("inventory.sell_dynamic_prices_lore_1") : "§7Prix dynamiques basés sur",
                messageService != null ? messageService.getMessage("inventory.sell_dynamic_prices_lore_2") : "§7l'offre et la demande",
                "",
                messageService != null ? messageService.getMessage("inventory.sell_click") : "§e§l» Cliquez pour ouvrir"
            )
        );
    }
    
    /**
     * Crée l'icône du système de métiers
     * @return Item stack pour l'icône
     */
    private ItemStack createJobsIcon() {
        return createItem(
            Material.DIAMOND_PICKAXE,
            messageService != null ? messageService.getMessage("inventory.jobs_title") : "§6§lMes Métiers",
            Arrays.asList(
                messageService != null ? messageService.getMessage("inventory.jobs_lore_1") : "§7Voir vos statistiques",
                messageService != null ? messageService.getMessage("inventory.jobs_lore_2") : "§7et progression de métiers",
                "",
                messageService != null ? messageService.getMessage("inventory.jobs_click") : "§e§l» Cliquez pour ouvrir"
            )
        );
    }
    
    /**
     * Crée l'icône du shop joueur
     * @return Item stack pour l'icône
     */
    private ItemStack createPlayerShopIcon() {
        return createItem(
            Material.CHEST,
            messageService != null ? messageService.getMessage("inventory.playershop_title") : "§b§lMon Shop",
            Arrays.asList(
                messageService != null ? messageService.getMessage("inventory.playershop_lore_1") : "§7Gérer votre boutique",
                messageService != null ? messageService.getMessage("inventory.playershop_lore_2") : "§7personnelle",
                "",
                messageService != null ? messageService.getMessage("inventory.playershop_click") : "§e§l» Cliquez pour ouvrir"
            )
        );
    }

    /**
     * Crée l'icône des terres
     * @return Item stack pour l'icône
     */
    private ItemStack createLandsIcon() {
        return createItem(
            Material.GRASS_BLOCK,
            messageService != null ? messageService.getMessage("inventory.lands_title") : "§2§lTerres & Parcelles",
            Arrays.asList(
                messageService != null ? messageService.getMessage("inventory.lands_lore_1") : "§7Gérer vos terres et",
                messageService != null ? messageService.getMessage("inventory.lands_lore_2") : "§7acheter de nouvelles parcelles",
                "",
                messageService != null ? messageService.getMessage("inventory.lands_lore_3") : "§7• §aAcheter des terres disponibles",
                messageService != null ? messageService.getMessage("inventory.lands_lore_4") : "§7• §eVoir vos propriétés",
                messageService != null ? messageService.getMessage("inventory.lands_lore_5") : "§7• §bInformations détaillées",
                "",
                messageService != null ? messageService.getMessage("inventory.lands_click") : "§e§l» Cliquez pour ouvrir"
            )
        );
    }

    /**
     * Crée la tête du joueur
     * @param player Le joueur
     * @return Item stack de la tête du joueur
     */
    private ItemStack createPlayerHead(Player player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // getItemMeta may return null. In that case the head is returned without owner, name or
        // lore.
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(player);
            skullMeta.setDisplayName("§6§l" + player.getName());
            
            String welcomeMsg = messageService != null ? messageService.getMessage("inventory.player_head_welcome") : "§7Bienvenue sur ElreLia !";
            // These lore lines use named {level} and {health} placeholders filled here by
            // String.replace, not the indexed {0} form of MessageService.
            String levelMsg = messageService != null ? messageService.getMessage("inventory.player_head_level").replace("{level}", String.valueOf(player.getLevel())) : "§7Niveau: §e" + player.getLevel();
            // %.1f follows the JVM default locale, so 19.5 health may show as "19,5".
            String healthMsg = messageService != null ? messageService.getMessage("inventory.player_head_health").replace("{health}", String.format("%.1f", player.getHealth())) : "§7Vie: §c" + String.format("%.1f", player.getHealth()) + " ❤";
            
            skullMeta.setLore(Arrays.asList(
                welcomeMsg,
                "",
                levelMsg,
                healthMsg
            ));
            head.setItemMeta(skullMeta);
        }
        
        return head;
    }
    
    /**
     * Crée un item avec nom et description
     * @param material Matériau de l'item
     * @param displayName Nom d'affichage
     * @param lore Description (peut être null)
     * @return Item stack créé
     */
    private ItemStack createItem(Material material, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // An item with null meta comes back with no name, and the name-based click handling then
        // ignores it.
        if (meta != null) {
            meta.setDisplayName(displayName);
            if (lore != null) {
                meta.setLore(lore);
            }
            // Masquer certains flags pour un meilleur affichage
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Vérifie si un inventaire est l'inventaire personnalisé
     * @param inventory L'inventaire à vérifier
     * @return true si c'est l'inventaire personnalisé
     */
    public boolean isCustomInventory(Inventory inventory) {
        // This is a lookup over all stored menus, so it also matches a menu still stored for
        // another player.
        return openInventories.containsValue(inventory);
    }
    
    /**
     * Retire un joueur de la liste des inventaires ouverts
     * @param player Le joueur à retirer
     */
    public void closeInventory(Player player) {
        // Removes the entry by player, whichever inventory is being closed.
        openInventories.remove(player.getUniqueId());
    }
    
    /**
     * Gère le clic sur une icône
     * @param player Le joueur qui a cliqué
     * @param slot Le slot cliqué
     * @param clickedItem L'item cliqué
     * @return true si l'événement est géré
     */
    public boolean handleIconClick(Player player, int slot, ItemStack clickedItem) {
        // Every path returns true, so the caller always cancels the click.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return true; // Annuler quand même l'événement
        }
        
        // Vérifier le nom de l'item pour déterminer l'action
        ItemMeta meta = clickedItem.getItemMeta();
        // Icons are recognized by display name: either the current translated title, or fixed
        // French and English fragments, so an icon built in the other language still matches after
        // a language change. Checks run in order and the first match wins; for example, any name
        // containing "Terres" or "Lands" opens the lands menu.
        if (meta != null && meta.getDisplayName() != null) {
            String displayName = meta.getDisplayName();

            // Récupérer les traductions pour les comparaisons
            String shopBuyTitle = messageService != null ? messageService.getMessage("inventory.shop_buy_title") : "§a§lShop - Acheter";
            String sellMarketTitle = messageService != null ? messageService.getMessage("inventory.sell_market_title") : "§6§lMarché - Vendre";
            String jobsTitle = messageService != null ? messageService.getMessage("inventory.jobs_title") : "§6§lMes Métiers";
            String playerShopTitle = messageService != null ? messageService.getMessage("inventory.playershop_title") : "§b§lMon Shop";
            String landsTitle = messageService != null ? messageService.getMessage("inventory.lands_title") : "§2§lTerres & Parcelles";
            String portalsTitle = messageService != null ? messageService.getMessage("inventory.portals_title") : "§d§lPortails";

            // Icône de shop (achat)
            if (displayName.equals(shopBuyTitle) || displayName.contains("Shop - Acheter") || displayName.contains("Shop - Buy")) {
                player.closeInventory();
                if (shopMenuManager != null) {
                    shopMenuManager.openMainMenu(player);
                } else {
                    player.sendMessage(messageService != null ? messageService.getMessage("inventory.shop_unavailable") : "§c✗ Le shop n'est pas disponible pour le moment.");
                }
                // The sound plays whether or not the shop menu opened.
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_YES, 1.0f, 1.0f);
                return true;
            }

            // Icône de marché (vente)
            if (displayName.equals(sellMarketTitle) || displayName.contains("Marché - Vendre") || displayName.contains("Market - Sell")) {
                player.closeInventory();
                if (sellMenuManager != null) {
                    sellMenuManager.openSellMenu(player);
                } else {
                    player.sendMessage(messageService != null ? messageService.getMessage("inventory.market_unavailable") : "§c✗ Le marché n'est pas disponible pour le moment.");
                }
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_YES, 1.0f, 1.0f);
                return true;
            }

            // Icône de métiers
            if (displayName.equals(jobsTitle) || displayName.contains("Mes Métiers") || displayName.contains("My Jobs")) {
                player.closeInventory();
                // The command runs as the player, so its own permission checks apply.
                player.performCommand("jobs browse");
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                return true;
            }

            // Icône de shop joueur
            if (displayName.equals(playerShopTitle) || displayName.contains("Mon Shop") || displayName.contains("My Shop")) {
                player.closeInventory();
                player.performCommand("shops");
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                return true;
            }

            // Icône des terres
            if (displayName.equals(landsTitle) || displayName.contains("Terres") || displayName.contains("Lands")) {
                player.closeInventory();
                if (landMenuManager != null) {
                    landMenuManager.openMainLandMenu(player);
                } else {
                    player.sendMessage(messageService != null ? messageService.getMessage("inventory.lands_unavailable") : "§c✗ Le menu des terres n'est pas disponible pour le moment.");
                }
                player.playSound(player.getLocation(), Sound.BLOCK_GRASS_BREAK, 1.0f, 1.0f);
                return true;
            }
            
            // Icône des portails
            if (displayName.equals(portalsTitle) || displayName.contains("Portails") || displayName.contains("Portals")) {
                player.closeInventory();
                // Accéder au portalMenu via une variable de classe
                ElreLiaPlugin plugin = (ElreLiaPlugin) Bukkit.getPluginManager().getPlugin("ElreLia");
                if (plugin != null && plugin.portalMenu != null) {
                    plugin.portalMenu.openMenu(player);
                } else {
                    player.sendMessage(messageService != null ? messageService.getMessage("inventory.portals_unavailable") : "§c✗ Le menu des portails n'est pas disponible.");
                }
                // Unlike the other icons, this branch plays no sound.
                return true;
            }
        }
        
        return true; // Toujours annuler l'événement
    }
    
        /**
     * Crée l'icône des portails
     * @return Item stack pour l'icône
     */
    private ItemStack createPortalIcon() {
        return createItem(
            Material.END_PORTAL_FRAME,
            messageService != null ? messageService.getMessage("inventory.portals_title") : "§d§lPortails",
            Arrays.asList(
                messageService != null ? messageService.getMessage("inventory.portals_lore_1") : "§7Accéder aux portails de téléportation",
                "",
                messageService != null ? messageService.getMessage("inventory.portals_click") : "§e§l» Cliquez pour ouvrir"
            )
        );
    }
}
