/*
 * Runs a chest-menu shop: a 27-slot category menu and one item menu per category, whose clicks
 * become purchases paid through Vault's Economy. openMainMenu and openCategoryMenu build the
 * inventories, and openCategoryMenu records in openCategory which category each player has open.
 * handleShopClick tells the menus apart by title alone, then for item clicks reads that map to
 * find the ShopItem at the clicked slot and passes it to attemptPurchase, which checks money and
 * space, withdraws, gives the stack and logs the sale. Stackable, unenchanted items are priced per
 * unit from DynamicPricing, both in the shown list and at purchase. closeMenu clears a player's
 * entry one tick later unless a shop menu is open again.
 */
package fr.elrelia.shop;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.economy.DynamicPricing;
import fr.elrelia.economy.MarketDatabase;
import fr.elrelia.hud.HudManager;
import fr.elrelia.i18n.MessageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopMenuManager {
    private final WeeklyShopManager shopManager;
    private final Economy economy;
    private final MarketDatabase marketDatabase;
    private final DynamicPricing dynamicPricing;
    private HudManager hudManager; // Peut être null
    /**
     * Set only through setMessageService; while null, every title, lore line and message falls
     * back to the built-in strings, and isShopMenu and handleShopClick must compare against the
     * same strings the menus were opened with.
     */
    private MessageService messageService;
    /**
     * Keyed by player UUID and holding the category whose item menu the player last opened;
     * handleShopClick needs it because the inventories are created without a holder, so the
     * clicked inventory cannot say which category it shows.
     */
    private final Map<UUID, ShopCategory> openCategory;
    
    /**
     * messageService and hudManager start null and are set later by their setters; a null economy
     * makes attemptPurchase refuse every sale, a null dynamicPricing leaves listed prices as they
     * are, and a null marketDatabase skips transaction logging.
     */
    public ShopMenuManager(WeeklyShopManager shopManager, Economy economy, MarketDatabase marketDatabase, DynamicPricing dynamicPricing) {
        this.shopManager = shopManager;
        this.economy = economy;
        this.marketDatabase = marketDatabase;
        this.dynamicPricing = dynamicPricing;
        this.openCategory = new HashMap<>();
    }
    
    public void setHudManager(HudManager hudManager) {
        this.hudManager = hudManager;
    }
    
    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }
    
    /**
     * The slot layout built here must stay in step with handleShopClick: categories at 10, 11, 12,
     * 14 and 15 in enum declaration order, info book at 22, back arrow at 26, and glass panes
     * everywhere else.
     */
    public void openMainMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, 
            messageService != null ? messageService.getMessage("shop.menu.categories_title") : "§6§lShop - Catégories");
        
        // Remplir le fond
        ItemStack background = createItem(Material.GRAY_STAINED_GLASS_PANE, "§0", null);
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, background);
        }
        
        // Placer les icônes des catégories
        int[] slots = {10, 11, 12, 14, 15}; // 5 catégories centrées
        int index = 0;
        
        // Only as many categories as there are slots get an icon; any enum constants past the
        // fifth are neither shown nor clickable.
        for (ShopCategory category : ShopCategory.values()) {
            if (index < slots.length) {
                ItemStack item = createCategoryIcon(category);
                inv.setItem(slots[index], item);
                index++;
            }
        }
        
        // Bouton info au centre
        inv.setItem(22, createInfoIcon());
        inv.setItem(26, createMainMenuBackButton());
        
        // Leaving the item view drops the stored category, so a stale entry cannot be used for
        // slot lookups while the player is in the category menu.
        openCategory.remove(player.getUniqueId());
        player.openInventory(inv);
    }
    
    /**
     * Les items tels que vendus en jeu (le shop web les vend au même prix)
     */
    public static List<ShopItem> withDynamicPrices(List<ShopItem> items, DynamicPricing dynamicPricing, MessageService messageService) {
        // Ajuster dynamiquement le prix des items non enchantés empilables (prix unitaire * quantité)
        if (items != null && !items.isEmpty()) {
            // Builds a new list in the same order, so list index still equals menu slot: each
            // stackable, unenchanted item is replaced by a copy priced at the current unit buy
            // price times its quantity, any other item is kept as the same object. Example: unit
            // price 2.5 and quantity 16 give 40.0. A quantity below 1 counts as 1. A null or empty
            // list is returned unchanged.
            List<ShopItem> updated = new ArrayList<>(items.size());
            for (ShopItem it : items) {
                boolean hasEnchant = it.getEnchantments() != null && !it.getEnchantments().isEmpty();
                // The probe stack exists only to read the material's maximum stack size; a maximum
                // of 1 counts as not stackable, so such items keep their fixed price.
                ItemStack probe = new ItemStack(it.getMaterial());
                int maxStack = probe.getMaxStackSize();
                boolean stackable = maxStack > 1;
                if (!hasEnchant && stackable && dynamicPricing != null) {
                    double unit = dynamicPricing.getBuyPrice(it.getMaterial());
                    double qty = Math.max(1, it.getQuantity());
                    double price = unit * qty;
                    // The copy keeps display name, quantity and image URL; only the price differs.
                    updated.add(new ShopItem(it.getMaterial(), it.getEnchantments(), price, it.getDisplayName(), it.getQuantity(), it.getImageUrl(), messageService));
                } else {
                    updated.add(it);
                }
            }
            items = updated;
        }
        return items;
    }
    
    public void openCategoryMenu(Player player, ShopCategory category) {
        Bukkit.getLogger().info("[SHOP] openCategoryMenu called for player " + player.getName() + ", UUID: " + player.getUniqueId());
        Bukkit.getLogger().info("[SHOP] Category: " + category.name());
        
        List<ShopItem> items = withDynamicPrices(shopManager.getItems(category), dynamicPricing, messageService);
        
        // Rows needed for the items plus one navigation row, kept between 27 and 54 slots.
        // Example: 10 items give (10+8)/9 = 2 rows, 18 + 9 = 27; 3 items give 18, raised to 27; 50
        // items give 63, lowered to 54, so only the first 45 items can be shown.
        int size = Math.min(54, Math.max(27, ((items.size() + 8) / 9) * 9 + 9)); // +9 pour la ligne de navigation
        
        String categoryTitle = messageService != null ?
            messageService.getMessage("shop.menu.category_title").replace("{category}", category.getDisplayName()) :
            "§6§lShop - " + category.getDisplayName();
        // isShopMenu recognises this title by using the template with {category} removed as a
        // prefix.
        Inventory inv = Bukkit.createInventory(null, size, categoryTitle);
        
        // Remplir les items
        for (int i = 0; i < items.size() && i < size - 9; i++) {
            ItemStack displayItem = items.get(i).toItemStack();
            inv.setItem(i, displayItem);
        }
        
        // Ligne de navigation du bas
        int lastRow = size - 9;
        ItemStack glass = createItem(Material.GRAY_STAINED_GLASS_PANE, "§0", null);
        for (int i = lastRow; i < size; i++) {
            inv.setItem(i, glass);
        }
        
        // The back arrow sits in the middle of the bottom row; handleShopClick finds it again as
        // inventory size minus 9 plus 4.
        inv.setItem(lastRow + 4, createBackButton());
        
        Bukkit.getLogger().info("[SHOP] Storing category " + category.name() + " for UUID: " + player.getUniqueId());
        Bukkit.getLogger().info("[SHOP] openCategory map size before: " + openCategory.size());
        // Stored before openInventory, so the entry is already present when the player's first
        // click or the delayed check in closeMenu reads it.
        openCategory.put(player.getUniqueId(), category);
        Bukkit.getLogger().info("[SHOP] openCategory map size after: " + openCategory.size());
        Bukkit.getLogger().info("[SHOP] Verification - can we retrieve it? " + (openCategory.get(player.getUniqueId()) != null ? openCategory.get(player.getUniqueId()).name() : "NULL"));
        
        player.openInventory(inv);
    }
    
    private ItemStack createCategoryIcon(ShopCategory category) {
        return createItem(category.getIcon(), category.getDisplayName(), 
            Arrays.asList("§7" + category.getDescription(), "", "§e§l» Cliquez pour explorer"));
    }
    
    private ItemStack createInfoIcon() {
        return createItem(Material.BOOK, 
            messageService != null ? messageService.getMessage("shop.menu.info_title") : "§e§lInformations",
            Arrays.asList(
                messageService != null ? messageService.getMessage("shop.menu.info_renewal") : "§7Le shop est renouvelé",
                messageService != null ? messageService.getMessage("shop.menu.info_renewal_2") : "§7chaque semaine avec de",
                messageService != null ? messageService.getMessage("shop.menu.info_renewal_3") : "§7nouveaux objets enchantés !",
                "",
                messageService != null ? messageService.getMessage("shop.menu.info_click_category") : "§7Cliquez sur une catégorie",
                messageService != null ? messageService.getMessage("shop.menu.info_explore") : "§7pour voir les objets disponibles."
            ));
    }
    
    private ItemStack createBackButton() {
        return createItem(Material.ARROW, 
            messageService != null ? messageService.getMessage("shop.menu.back_button") : "§c§l« Retour",
            Arrays.asList(messageService != null ? messageService.getMessage("shop.menu.back_tooltip") : "§7Retour aux catégories"));
    }
    
    private ItemStack createMainMenuBackButton() {
        return createItem(Material.ARROW, 
            messageService != null ? messageService.getMessage("shop.menu.back_main") : "§c§l« Retour",
            Arrays.asList(messageService != null ? messageService.getMessage("shop.menu.back_main_tooltip") : "§7Retour au menu principal"));
    }
    
    /**
     * Sets name and lore and hides attributes, enchantments and the unbreakable tag; if the
     * material has no meta the stack is returned bare, without name or lore.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * The third test matches any title containing the fallback shop text, even when translated
     * titles are in use; closeMenu relies on this method to decide whether to keep a player's
     * category.
     */
    public boolean isShopMenu(String title) {
        if (title == null) return false;
        // Check using startsWith for category menus and exact match or contains for main menu
        String categoriesTitle = messageService != null ? messageService.getMessage("shop.menu.categories_title") : "§6§lShop - Catégories";
        String categoryTitlePrefix = messageService != null ? 
            messageService.getMessage("shop.menu.category_title").replace("{category}", "") : 
            "§6§lShop - ";
        return title.equals(categoriesTitle) || 
               title.startsWith(categoryTitlePrefix) ||
               title.contains("§6§lShop");
    }
    
    /**
     * Every path returns true, including empty slots, unnamed items, non-category slots and
     * out-of-range item slots.
     */
    public boolean handleShopClick(Player player, int slot, ItemStack clickedItem, int inventorySize, String inventoryTitle, ClickType clickType) {
        Bukkit.getLogger().info("[SHOP] Player " + player.getName() + " clicked slot " + slot + " in inventory size " + inventorySize);
        
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            Bukkit.getLogger().info("[SHOP] Clicked item is null or air, ignoring");
            return true; // Ignore clicks on empty slots
        }
        
        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null || meta.getDisplayName() == null) {
            Bukkit.getLogger().info("[SHOP] Item meta or display name is null, ignoring");
            return true; // Ignore clicks on items without names
        }
        
        String displayName = meta.getDisplayName();
        Bukkit.getLogger().info("[SHOP] Clicked item: " + displayName);
        Bukkit.getLogger().info("[SHOP] Inventory title: '" + inventoryTitle + "'");
        
        // Handle main menu clicks using the inventory title to distinguish menus
        String categoriesTitle = messageService != null ? messageService.getMessage("shop.menu.categories_title") : "§6§lShop - Catégories";
        // Only an exact match with the category menu title counts as the main menu; every other
        // title reaching this method is handled as an item menu.
        boolean isMainMenu = inventoryTitle.equals(categoriesTitle);
        
        if (isMainMenu) {
            Bukkit.getLogger().info("[SHOP] In main menu");
            
            // Check if back button was clicked
            if (slot == 26 && clickedItem.getType() == Material.ARROW) {
                Bukkit.getLogger().info("[SHOP] Back button clicked - returning to main custom inventory");
                player.closeInventory();
                // Reopen main custom inventory
                ElreLiaPlugin plugin = (ElreLiaPlugin) Bukkit.getPluginManager().getPlugin("ElreLia");
                if (plugin != null && plugin.customInventoryManager != null) {
                    plugin.customInventoryManager.openCustomInventory(player);
                }
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                return true;
            }
            
            // Check category slots
            int[] categorySlots = {10, 11, 12, 14, 15};
            // Slot position i in this array maps to the i-th enum constant, the same pairing
            // openMainMenu uses. Example: slot 14 is index 3, so it opens the fourth category.
            for (int i = 0; i < categorySlots.length && i < ShopCategory.values().length; i++) {
                if (slot == categorySlots[i]) {
                    ShopCategory category = ShopCategory.values()[i];
                    Bukkit.getLogger().info("[SHOP] Opening category: " + category.name());
                    openCategoryMenu(player, category);
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.5f);
                    return true;
                }
            }
            Bukkit.getLogger().info("[SHOP] Slot " + slot + " is not a category slot");
        } else {
            Bukkit.getLogger().info("[SHOP] In category menu");
            
            // Menu de catégorie
            int lastRow = inventorySize - 9;
            Bukkit.getLogger().info("[SHOP] Last row starts at: " + lastRow);
            
            if (slot == lastRow + 4) {
                Bukkit.getLogger().info("[SHOP] Back button clicked");
                // Bouton retour
                openMainMenu(player);
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                return true;
            }
            
            // Any other bottom-row slot is glass and does nothing.
            if (slot >= lastRow) {
                Bukkit.getLogger().info("[SHOP] Clicked in navigation bar, ignoring");
                return true; // Ignore les autres clics sur la ligne de navigation
            }
            
            // Item cliqué
            ShopCategory category = openCategory.get(player.getUniqueId());
            Bukkit.getLogger().info("[SHOP] Category for player: " + (category != null ? category.name() : "NULL"));
            
            if (category != null && slot < lastRow) {
                // The list is read again without dynamic prices; attemptPurchase recomputes the
                // price itself, so only the item's material, quantity and enchantments matter
                // here.
                List<ShopItem> items = shopManager.getItems(category);
                Bukkit.getLogger().info("[SHOP] Items in category: " + items.size() + ", clicked slot: " + slot);
                if (slot < items.size()) {
                    ShopItem shopItem = items.get(slot);
                    Bukkit.getLogger().info("[SHOP] Attempting to purchase: " + shopItem.getDisplayName());
                    // Déterminer la quantité selon le type de clic
                    int quantityToBuy = shopItem.getQuantity();
                    ItemStack probe = new ItemStack(shopItem.getMaterial());
                    int maxStack = probe.getMaxStackSize();
                    boolean hasEnchant = shopItem.getEnchantments() != null && !shopItem.getEnchantments().isEmpty();
                    boolean stackable = maxStack > 1;
                    if (stackable && !hasEnchant) {
                        // Items non enchantés empilables: quantity = 1 (clic gauche)
                        quantityToBuy = (clickType == ClickType.RIGHT) ? (shopItem.getQuantity() > 1 ? shopItem.getQuantity() : maxStack) : 1;
                    }
                    attemptPurchase(player, shopItem, quantityToBuy);
                    return true;
                } else {
                    Bukkit.getLogger().warning("[SHOP] Slot " + slot + " is out of bounds for items list (size: " + items.size() + ")");
                }
            } else if (category == null) {
                Bukkit.getLogger().warning("[SHOP] Category is NULL for player " + player.getUniqueId());
            }
        }
        
        return true;
    }
    
    /**
     * Checks run in this order: economy present, enough money, one empty slot. Only then is money
     * withdrawn, the stack given, the payment refunded if the stack does not fit, the sale
     * recorded, and messages, sound and HUD update sent.
     */
    private void attemptPurchase(Player player, ShopItem shopItem, int quantityToBuy) {
        if (economy == null) {
            player.sendMessage(messageService != null ? 
                messageService.getMessage("shop.menu.economy_unavailable") : 
                "§c✗ Économie non disponible !");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }
        
        double balance = economy.getBalance(player);
        double price;
        ItemStack probe = new ItemStack(shopItem.getMaterial());
        int maxStack = probe.getMaxStackSize();
        boolean hasEnchant = shopItem.getEnchantments() != null && !shopItem.getEnchantments().isEmpty();
        boolean stackable = maxStack > 1;
        if (stackable && !hasEnchant) {
            // Unit price comes from DynamicPricing when available, otherwise the listed price
            // divided by the listed quantity. Example: 32.0 listed for 16 gives 2.0 a unit, so
            // buying 16 costs 32.0 and buying 1 costs 2.0. Enchanted or non-stackable items always
            // cost their listed price.
            double unit = dynamicPricing != null ? dynamicPricing.getBuyPrice(shopItem.getMaterial()) : (shopItem.getPrice() / Math.max(1, shopItem.getQuantity()));
            price = unit * Math.max(1, quantityToBuy);
        } else {
            price = shopItem.getPrice();
        }
        
        if (balance < price) {
            player.sendMessage(messageService != null ? 
                messageService.getMessage("shop.menu.not_enough_money") : 
                "§c✗ Vous n'avez pas assez d'argent !");
            player.sendMessage(messageService != null ? 
                messageService.getMessage("shop.menu.money_balance")
                    .replace("{price}", String.format("%.2f", price))
                    .replace("{balance}", String.format("%.2f", balance)) :
                "§7Prix: §e" + String.format("%.2f", price) + " §7| Votre balance: §e" + String.format("%.2f", balance));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }
        
        // An early rejection that needs at least one empty slot; a stack that still does not fit
        // is caught after payment by addAllOrNothing.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(messageService != null ? 
                messageService.getMessage("shop.menu.inventory_full") : 
                "§c✗ Votre inventaire est plein !");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }
        
        // Effectuer l'achat
        economy.withdrawPlayer(player, price);
        
        // Créer l'item avec les enchantements
        ItemStack item = new ItemStack(shopItem.getMaterial(), Math.max(1, quantityToBuy));
        
        // Ajouter le displayName personnalisé si l'item est enchanté
        if (hasEnchant) {
            // Enchanted items get the shop's display name with a trailing "(xN)" removed, so
            // "Sword (x2)" becomes "Sword", shown in gold.
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                String cleanName = shopItem.getDisplayName()
                    .replaceAll("\\s*\\(x\\d+\\)\\s*$", ""); // Enlever "(xN)" si présent
                meta.setDisplayName("§6" + cleanName); // §6 pour or
                item.setItemMeta(meta);
            }
        }
        
        // Unsafe enchanting accepts levels and combinations that the normal enchanting rules would
        // reject, so shop entries are applied exactly as listed.
        for (Map.Entry<Enchantment, Integer> entry : shopItem.getEnchantments().entrySet()) {
            item.addUnsafeEnchantment(entry.getKey(), entry.getValue());
        }
        
        // Ce qui ne rentre pas dans l'inventaire : ce qui a été donné est repris et l'achat remboursé
        if (!InventoryCleaner.addAllOrNothing(player, item)) {
            // The money was withdrawn before the stack was given, so depositing the same price
            // restores the player's balance.
            economy.depositPlayer(player, price);
            player.sendMessage(messageService != null ? 
                messageService.getMessage("shop.menu.inventory_full") : 
                "§c✗ Votre inventaire est plein !");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }
        
        // Enregistrer la transaction
        if (marketDatabase != null) {
            // The recorded unit price is total divided by quantity: 32.0 for 16 items is logged as
            // 2.0 each.
            marketDatabase.recordTransaction(
                player.getUniqueId().toString(), 
                player.getName(), 
                shopItem.getMaterial(), 
                Math.max(1, quantityToBuy), 
                "BUY", 
                price / Math.max(1, quantityToBuy), 
                price
            );
        }
        
        // Message de succès
        player.sendMessage(messageService != null ? 
            messageService.getMessage("shop.purchase_success") : 
            "§a✓ Achat réussi !");
        player.sendMessage(messageService != null ? 
            messageService.getMessage("shop.purchase_items")
                .replace("{quantity}", String.valueOf(Math.max(1, quantityToBuy)))
                .replace("{itemName}", shopItem.getDisplayName()) :
            "§7Vous avez acheté: §e" + "x" + Math.max(1, quantityToBuy) + " " + shopItem.getDisplayName());
        // Balance is read again here, after the withdrawal, so it shows the amount left.
        player.sendMessage(messageService != null ? 
            messageService.getMessage("shop.purchase_balance")
                .replace("{balance}", String.format("%.2f", economy.getBalance(player))) :
            "§7Nouvelle balance: §e" + String.format("%.2f", economy.getBalance(player)));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        
        // Forcer la mise à jour immédiate du HUD après l'achat (si HUD activé)
        if (hudManager != null) {
            // Refreshes the HUD at once so the new balance shows without waiting for its regular
            // update.
            hudManager.forceUpdate(player);
        }
    }
    
    /**
     * Cleanup waits one tick because a shop click can close one shop menu and open another; by the
     * next tick the new inventory is open and its title decides. The entry is removed only when
     * the top inventory has no holder or the player as holder and its title is not a shop title;
     * under any other holder it is kept.
     */
    public void closeMenu(Player player) {
        Bukkit.getLogger().info("[SHOP] closeMenu called for player " + player.getName());
        // Ne pas supprimer immédiatement - seulement si le joueur ne rouvre pas le shop
        // Attend un tick pour voir si le joueur a rouvert un menu du shop
        Bukkit.getLogger().info("[SHOP] Scheduling category cleanup for next tick");
        Bukkit.getScheduler().runTaskLater(Bukkit.getPluginManager().getPlugin("ElreLia"), () -> {
            // Vérifier si le joueur n'a pas ouvert le shop entre-temps
            if (player.getOpenInventory().getTopInventory().getHolder() == null
                    || player.getOpenInventory().getTopInventory().getHolder() == player) {
                String title = player.getOpenInventory().getTitle();
                if (!isShopMenu(title)) {
                    Bukkit.getLogger().info("[SHOP] Player no longer in shop menu, removing category");
                    openCategory.remove(player.getUniqueId());
                } else {
                    Bukkit.getLogger().info("[SHOP] Player still in shop menu, keeping category");
                }
            }
        }, 1L);
    }
}
