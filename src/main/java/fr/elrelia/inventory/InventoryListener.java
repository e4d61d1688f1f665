package fr.elrelia.inventory;

import fr.elrelia.economy.SellMenuManager;
import fr.elrelia.i18n.MessageService;
import fr.elrelia.shop.ShopMenuManager;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Écouteur pour les clics dans l'inventaire personnalisé
 */
public class InventoryListener implements Listener {
    
    private final CustomInventoryManager inventoryManager;
    private ShopMenuManager shopMenuManager; // Référence au gestionnaire de menu de shop
    private SellMenuManager sellMenuManager; // Référence au gestionnaire de menu de vente
    private LandMenuManager landMenuManager; // Référence au gestionnaire de menu des terres
    private MessageService messageService;    // Le service de messages
    
    /**
     * Constructeur de l'écouteur d'inventaire
     * @param inventoryManager Le gestionnaire d'inventaire personnalisé
     */
    public InventoryListener(CustomInventoryManager inventoryManager) {
        this.inventoryManager = inventoryManager;
    }
    
    /**
     * Définit le gestionnaire de menu de shop
     * @param shopMenuManager Le gestionnaire de menu de shop
     */
    public void setShopMenuManager(ShopMenuManager shopMenuManager) {
        this.shopMenuManager = shopMenuManager;
    }

    /**
     * Définit le gestionnaire de menu de vente
     * @param sellMenuManager Le gestionnaire de menu de vente
     */
    public void setSellMenuManager(SellMenuManager sellMenuManager) {
        this.sellMenuManager = sellMenuManager;
    }
    
    /**
     * Définit le gestionnaire de menu des terres
     * @param landMenuManager Le gestionnaire de menu des terres
     */
    public void setLandMenuManager(LandMenuManager landMenuManager) {
        this.landMenuManager = landMenuManager;
    }
    
    /**
     * Définit le service de messages
     * @param messageService Le service de messages
     */
    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }
    
    /**
     * Gère les clics dans l'inventaire
     * @param event L'événement de clic d'inventaire
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled; other clickers pass through untouched.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        
        Inventory clickedInventory = event.getClickedInventory();
        // A click outside the window has no clicked inventory and is left alone, even while a menu
        // is open.
        if (clickedInventory == null) {
            return;
        }
        
        // Vérifier si c'est l'inventaire du menu personnalisé
        if (inventoryManager.isCustomInventory(event.getView().getTopInventory())) {
            // Annuler l'événement pour empêcher la prise d'items
            event.setCancelled(true);
            
            // Récupérer les informations sur le clic
            int slot = event.getRawSlot();
            // The check above uses the top inventory, so clicks in the player's own inventory
            // below the menu are also cancelled and forwarded, with raw slots from 27 upward.
            ItemStack clickedItem = event.getCurrentItem();
            
            // Gérer le clic sur l'icône
            inventoryManager.handleIconClick(player, slot, clickedItem);
            return;
        }
        
        // Vérifier si c'est un inventaire de menu de shop
        String title = event.getView().getTitle();
        // After the main menu, the other menus are told apart by title, and the first match
        // returns. A title accepted by several managers goes to the shop handler. A null manager
        // means that menu type is not intercepted.
        if (shopMenuManager != null && shopMenuManager.isShopMenu(title)) {
            // Annuler l'événement pour empêcher toute interaction avec l'inventaire
            event.setCancelled(true);
            
            // Récupérer les informations sur le clic
            int slot = event.getRawSlot();
            ItemStack clickedItem = event.getCurrentItem();
            int inventorySize = event.getView().getTopInventory().getSize();
            
            // Passer l'événement au gestionnaire de menu de shop
            shopMenuManager.handleShopClick(player, slot, clickedItem, inventorySize, title, event.getClick());
            return;
        }
        
        // Vérifier si c'est un inventaire de menu des terres
        if (landMenuManager != null && landMenuManager.isLandMenu(title)) {
            // Annuler l'événement pour empêcher toute interaction avec l'inventaire
            event.setCancelled(true);
            
            // Récupérer les informations sur le clic
            int slot = event.getRawSlot();
            ItemStack clickedItem = event.getCurrentItem();
            int inventorySize = event.getView().getTopInventory().getSize();
            
            // Passer l'événement au gestionnaire de menu des terres
            landMenuManager.handleLandClick(player, slot, clickedItem, inventorySize, title, event.getClick());
            return;
        }
        
        // Vérifier si c'est un inventaire de menu de vente
        if (sellMenuManager != null && sellMenuManager.isSellMenu(title)) {
            // Annuler l'événement pour empêcher toute interaction avec l'inventaire
            event.setCancelled(true);
            
            // Récupérer les informations sur le clic
            int slot = event.getRawSlot();
            ItemStack clickedItem = event.getCurrentItem();
            
            // Vérifier si c'est le bouton de fermeture
            if (clickedItem != null && clickedItem.getType() == Material.BARRIER) {
                // Any barrier item closes the menu. This is checked before the sale logic, so a
                // barrier is never sold.
                player.closeInventory();
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                return;
            }
            
            // Traiter le clic sur un item du menu de vente
            if (clickedItem != null && clickedItem.getType() != Material.AIR && 
                clickedItem.getType() != Material.GRAY_STAINED_GLASS_PANE && slot < 45) {
                
                // Déterminer si c'est un clic droit (vente maximale) ou gauche (vente d'un item)
                Material material = clickedItem.getType();
                // Only a plain right click sells everything. Shift, middle and other clicks count
                // as left and sell one. Only raw slots below 45 can trigger a sale.
                boolean isRightClick = event.getClick() == ClickType.RIGHT;
                
                // Compter les items de ce type dans l'inventaire du joueur
                int playerQuantity = 0;
                // The count covers every slot getContents returns, including armor and off-hand.
                // For example, stacks of 64 and 10 give 74 for a right click.
                for (ItemStack item : player.getInventory().getContents()) {
                    if (item != null && item.getType() == material) {
                        playerQuantity += item.getAmount();
                    }
                }
                
                // Si clic droit, vendre tout ; si clic gauche, vendre 1 seul item
                int quantityToSell = isRightClick ? playerQuantity : Math.min(1, playerQuantity);
                
                // The menu is reopened to refresh it only when sellItem reports success.
                if (quantityToSell > 0) {
                    // Vendre l'item
                    if (sellMenuManager.sellItem(player, material, quantityToSell)) {
                        // Rafraîchir le menu après la vente
                        sellMenuManager.openSellMenu(player);
                    }
                } else {
                    player.sendMessage(messageService != null ? messageService.getMessage("inventory.no_item") : "§c✗ Vous n'avez pas cet objet !");
                }
            }
            return;
        }
    }
    
    /**
     * Gère la fermeture de l'inventaire
     * @param event L'événement de fermeture d'inventaire
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        
        // The main menu is recognized by comparing this instance with the stored menus, not by
        // title.
        Inventory inventory = event.getInventory();
        
        // Vérifier si c'est l'inventaire du menu personnalisé
        if (inventoryManager.isCustomInventory(inventory)) {
            // Retirer le joueur de la liste des inventaires ouverts
            inventoryManager.closeInventory(player);
        }
        
        // Vérifier si c'est un inventaire de menu de shop
        String title = event.getView().getTitle();
        // These checks are independent ifs, so every matching manager is notified. The sell menu
        // gets no close call here.
        if (shopMenuManager != null && shopMenuManager.isShopMenu(title)) {
            // Fermer le menu de shop
            shopMenuManager.closeMenu(player);
        }
        
        // Vérifier si c'est un inventaire de menu des terres
        if (landMenuManager != null && landMenuManager.isLandMenu(title)) {
            // Fermer le menu des terres
            landMenuManager.closeMenu(player);
        }
    }
}
