/*
 * Runs the sell side of the market. A 54-slot chest menu lists one stack per sellable material the
 * player carries, labelled with the price, stock status and trend from DynamicPricing, and
 * sellItem performs a sale. A sale removes the items from the player's inventory, deposits the
 * proceeds through Vault's Economy and records a SELL transaction in MarketDatabase, which also
 * raises the market stock. Construction seeds the market table with base prices, so the database
 * must already be initialized. MessageService may be null, in which case fixed French strings are
 * used; isSellMenu recognizes the menu by its title.
 */
package fr.elrelia.economy;

import fr.elrelia.i18n.MessageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Gère le menu pour vendre les objets au serveur
 */
public class SellMenuManager {

    /**
     * Receives the base-price rows at construction and every completed sale.
     */
    private final MarketDatabase database;
    /**
     * Source of the sell price, stock status and trend shown in the menu; sellItem also takes the
     * unit price from it.
     */
    private final DynamicPricing pricing;
    private final Economy economy;
    /**
     * Optional. When present, each visible text is looked up here; otherwise a hardcoded French
     * fallback is used.
     */
    private final MessageService messageService;

    /**
     * Only these materials can appear in the menu. Each one also has an entry in getBasePrices,
     * but that map holds extra materials such as TORCH or GLASS. Those get a market row but are
     * never offered here.
     */
    private static final Material[] SELLABLE_MATERIALS = {
            Material.COAL, Material.IRON_INGOT, Material.GOLD_INGOT, Material.DIAMOND,
            Material.EMERALD, Material.COBBLESTONE, Material.OAK_LOG, Material.STONE,
            Material.DIRT, Material.SAND, Material.GRAVEL, Material.REDSTONE,
            Material.LAPIS_LAZULI, Material.QUARTZ, Material.WHEAT, Material.CARROT,
            Material.POTATO, Material.BEETROOT, Material.MELON_SLICE, Material.PUMPKIN,
            Material.SUGAR_CANE, Material.ROTTEN_FLESH, Material.BONE, Material.STRING,
            Material.SPIDER_EYE, Material.GUNPOWDER, Material.ENDER_PEARL, Material.BLAZE_ROD,
            Material.GHAST_TEAR, Material.NETHERITE_INGOT, Material.ANCIENT_DEBRIS,
            Material.NETHER_STAR, Material.ENCHANTED_GOLDEN_APPLE
    };

    public SellMenuManager(MarketDatabase database, DynamicPricing pricing, Economy economy,
            MessageService messageService) {
        this.database = database;
        this.pricing = pricing;
        this.economy = economy;
        this.messageService = messageService;

        // Initialiser les prix de base des matériaux du marché
        initializeMaterials();
    }

    /**
     * Initialise les matériaux ayant un prix de base dans la base de données
     */
    private void initializeMaterials() {
        // Each entry is passed as buy price then sell price. Rows already in the database keep
        // their stored values, so edits to the map only reach materials that are new to the
        // database.
        Map<Material, double[]> basePrices = getBasePrices();
        for (Map.Entry<Material, double[]> entry : basePrices.entrySet()) {
            double[] prices = entry.getValue();
            database.initializeMaterial(entry.getKey(), prices[0], prices[1]);
        }
    }

    /**
     * Définit les prix de base (achat / vente) ; le prix de vente est la moitié
     * du prix d'achat
     */
    private Map<Material, double[]> getBasePrices() {
        // Each array is {buy, sell}, the same index order in which MarketDatabase.getBasePrices
        // returns prices.
        Map<Material, double[]> prices = new HashMap<>();

        // Buy / Sell

        // > MINING
        prices.put(Material.COAL, new double[] { 10, 5 });
        prices.put(Material.IRON_INGOT, new double[] { 20, 10 });
        prices.put(Material.GOLD_INGOT, new double[] { 40, 20 });
        prices.put(Material.DIAMOND, new double[] { 200, 100 });
        prices.put(Material.EMERALD, new double[] { 150, 75 });
        prices.put(Material.COBBLESTONE, new double[] { 2, 1 });
        prices.put(Material.TORCH, new double[] { 1, 0.5 });
        prices.put(Material.GLOWSTONE, new double[] { 10, 5 });

        // > BUILDING
        prices.put(Material.OAK_LOG, new double[] { 5, 2.5 });
        prices.put(Material.OAK_PLANKS, new double[] { 1, 0.5 });
        prices.put(Material.STONE, new double[] { 3, 1.5 });
        prices.put(Material.GLASS, new double[] { 2, 1 });
        prices.put(Material.STONE_BRICKS, new double[] { 2, 1 });
        prices.put(Material.DIRT, new double[] { 1, 0.5 });
        prices.put(Material.SAND, new double[] { 2, 1 });
        prices.put(Material.GRAVEL, new double[] { 2, 1 });

        // > REDSTONE
        prices.put(Material.REDSTONE, new double[] { 15, 7.5 });
        prices.put(Material.REDSTONE_TORCH, new double[] { 3, 1.5 });
        prices.put(Material.LAPIS_LAZULI, new double[] { 10, 5 });
        prices.put(Material.QUARTZ, new double[] { 8, 4 });

        // > CRAFTING
        prices.put(Material.OBSIDIAN, new double[] { 12, 6 });
        prices.put(Material.CRAFTING_TABLE, new double[] { 4, 2 });
        prices.put(Material.FURNACE, new double[] { 6, 3 });
        prices.put(Material.CHEST, new double[] { 5, 2.5 });
        prices.put(Material.LADDER, new double[] { 0.5, 0.25 });

        // > TOOLS
        prices.put(Material.BUCKET, new double[] { 25, 12.5 });
        prices.put(Material.WATER_BUCKET, new double[] { 30, 15 });
        prices.put(Material.LAVA_BUCKET, new double[] { 40, 20 });

        // > FOOD
        prices.put(Material.BREAD, new double[] { 2, 1 });
        prices.put(Material.COOKED_BEEF, new double[] { 3, 1.5 });
        prices.put(Material.GOLDEN_APPLE, new double[] { 100, 50 });

        // > MISC
        prices.put(Material.ENDER_CHEST, new double[] { 500, 250 });
        prices.put(Material.ANVIL, new double[] { 200, 100 });
        prices.put(Material.BOOK, new double[] { 3, 1.5 });
        prices.put(Material.BOOKSHELF, new double[] { 15, 7.5 });

        // > FARM
        prices.put(Material.WHEAT, new double[] { 5, 2.5 });
        prices.put(Material.CARROT, new double[] { 3, 1.5 });
        prices.put(Material.POTATO, new double[] { 3, 1.5 });
        prices.put(Material.BEETROOT, new double[] { 3, 1.5 });
        prices.put(Material.MELON_SLICE, new double[] { 2, 1 });
        prices.put(Material.PUMPKIN, new double[] { 4, 2 });
        prices.put(Material.SUGAR_CANE, new double[] { 3, 1.5 });

        // > DROPS
        prices.put(Material.ROTTEN_FLESH, new double[] { 2, 1 });
        prices.put(Material.BONE, new double[] { 3, 1.5 });
        prices.put(Material.STRING, new double[] { 4, 2 });
        prices.put(Material.SPIDER_EYE, new double[] { 5, 2.5 });
        prices.put(Material.GUNPOWDER, new double[] { 10, 5 });
        prices.put(Material.ENDER_PEARL, new double[] { 50, 25 });
        prices.put(Material.BLAZE_ROD, new double[] { 30, 15 });
        prices.put(Material.GHAST_TEAR, new double[] { 60, 30 });

        // > NETHERITE
        prices.put(Material.NETHERITE_INGOT, new double[] { 1000, 500 });
        prices.put(Material.ANCIENT_DEBRIS, new double[] { 800, 400 });
        prices.put(Material.NETHER_STAR, new double[] { 5000, 2500 });
        prices.put(Material.ENCHANTED_GOLDEN_APPLE, new double[] { 500, 250 });

        return prices;
    }

    /**
     * Ouvre le menu de vente
     */
    public void openSellMenu(Player player) {
        // This title must match what isSellMenu builds, since that check is how the open menu is
        // recognized.
        String title = messageService != null
                ? messageService.getMessage("sell.menu.title")
                : "§6§lVendre - Marché";
        // The 54 slots form six rows: slots 0–44 hold items and the last row, 45–53, is the
        // control bar.
        Inventory inv = Bukkit.createInventory(null, 54, title);

        // Récupérer les items du joueur qui sont vendables
        List<ItemStack> playerItems = getPlayerSellableItems(player);

        if (playerItems.isEmpty()) {
            // Message si rien à vendre
            ItemStack noItems = new ItemStack(Material.BARRIER);
            ItemMeta meta = noItems.getItemMeta();
            String noItemsName = messageService != null
                    ? messageService.getMessage("sell.menu.no_items")
                    : "§c§lAucun objet vendable";
            meta.setDisplayName(noItemsName);
            meta.setLore(Arrays.asList(
                    messageService != null
                            ? messageService.getMessage("sell.menu.no_items_lore_1")
                            : "§7Vous n'avez aucun objet",
                    messageService != null
                            ? messageService.getMessage("sell.menu.no_items_lore_2")
                            : "§7que le marche accepte."));
            noItems.setItemMeta(meta);
            // Slot 22 is the middle of the five item rows.
            inv.setItem(22, noItems);
        } else {
            // Afficher les items vendables
            for (int i = 0; i < Math.min(45, playerItems.size()); i++) {
                // At most 45 items fit above the bar. With one stack per material and 33 sellable
                // materials, the cap is never reached.
                inv.setItem(i, createSellableItem(playerItems.get(i), player));
            }
        }

        // Ligne inférieure - Bouton de fermeture
        ItemStack glass = createItem(Material.GRAY_STAINED_GLASS_PANE, "§0", null);
        // The whole bottom row is filled with panes named §0, a black colour code with no text.
        // Slot 49, the centre of that row, is then overwritten by the close button.
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, glass);
        }
        inv.setItem(49, createCloseButton());

        player.openInventory(inv);
    }

    /**
     * Récupère les items que le joueur peut vendre
     */
    private List<ItemStack> getPlayerSellableItems(Player player) {
        List<ItemStack> items = new ArrayList<>();
        Set<Material> addedMaterials = new HashSet<>();

        // Scans the inventory in slot order and keeps a clone of only the first stack of each
        // sellable material; later stacks of the same material are skipped. The clone carries that
        // one stack's amount, not the player's total.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }

            Material material = item.getType();

            // Vérifier si c'est vendable et pas déjà ajouté
            if (isSellable(material) && !addedMaterials.contains(material)) {
                addedMaterials.add(material);
                items.add(item.clone());
            }
        }

        return items;
    }

    /**
     * Vérifie si un matériau peut être vendu
     */
    private boolean isSellable(Material material) {
        // Linear scan over the fixed array; AIR and any material that is not listed give false.
        for (Material sellable : SELLABLE_MATERIALS) {
            if (sellable == material) {
                return true;
            }
        }
        return false;
    }

    /**
     * Crée un item vendable dans le menu de vente
     */
    private ItemStack createSellableItem(ItemStack original, Player player) {
        // Works on a copy, so adding lore never alters the stack passed in.
        ItemStack item = original.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            Material material = item.getType();
            // This price is only displayed; sellItem asks pricing again when the sale happens.
            double pricePerUnit = pricing.getSellPrice(material);
            // The lore shows the total across all stacks, for example 74 for stacks of 64 and 10,
            // while the icon keeps the first stack's amount.
            int playerQuantity = countPlayerItems(player, material);
            String stockStatus = pricing.getStockStatus(material);
            String priceTrend = pricing.getPriceTrend(material, false);

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add("§7Quantité disponible: §e" + playerQuantity);
            // Formatted with two decimals, so a price of 2.5 prints as 2.50.
            lore.add("§7Prix unitaire: §a" + String.format("%.2f", pricePerUnit) + " coins " + priceTrend);
            lore.add("§7Stock marché: " + stockStatus);
            lore.add("");
            // These lines only describe the clicks; the amount sold is whatever quantity is passed
            // to sellItem.
            lore.add("§e§l» Clic gauche: Vendre 1");
            lore.add("§e§l» Clic droit: Vendre tout");

            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Compte le nombre d'items d'un matériau dans l'inventaire du joueur
     */
    private int countPlayerItems(Player player, Material material) {
        // A null player counts as holding nothing.
        if (player == null) {
            return 0;
        }

        int count = 0;
        // Every stack of exactly this material is summed, whatever its slot.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Vend des items
     */
    public boolean sellItem(Player player, Material material, int quantity) {
        // Compter les items disponibles
        int playerQuantity = countPlayerItems(player, material);
        // The sale is refused before anything changes when the player holds fewer items than
        // requested. A request equal to the holding passes.
        if (playerQuantity < quantity) {
            String errorMsg = messageService != null
                    ? messageService.getMessage("sell.error.insufficient")
                            .replace("{material}", material.name())
                    : "§c✗ Vous n'avez pas assez de " + material.name() + " !";
            player.sendMessage(errorMsg);
            return false;
        }

        // Calculer le prix
        double pricePerUnit = pricing.getSellPrice(material);
        // Example: 64 wheat at a unit price of 2.5 gives 160.0.
        double totalPrice = pricePerUnit * quantity;

        // Retirer les items
        int toRemove = quantity;
        // Walks the stacks in inventory order, emptying whole stacks until the remainder fits in
        // one. Selling 70 from stacks of 64 and 10 zeroes the first, leaves 6 to take, and trims
        // the second stack to 4.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material && toRemove > 0) {
                int amount = item.getAmount();
                if (amount <= toRemove) {
                    toRemove -= amount;
                    item.setAmount(0);
                } else {
                    item.setAmount(amount - toRemove);
                    toRemove = 0;
                }
            }
        }

        // Ajouter l'argent
        economy.depositPlayer(player, totalPrice);

        // Enregistrer la transaction dans la base de données
        database.recordTransaction(player.getUniqueId().toString(), player.getName(),
                material, quantity, "SELL", pricePerUnit, totalPrice);

        // Message de confirmation
        String successMsg = messageService != null
                ? messageService.getMessage("sell.success")
                : "§a✓ Vente réussie !";
        // The {quantity} and {material} placeholders are replaced, and the material appears as its
        // enum name, for example WHEAT.
        String soldMsg = messageService != null
                ? messageService.getMessage("sell.sold_items")
                        .replace("{quantity}", String.valueOf(quantity))
                        .replace("{material}", material.name())
                : "§7Vous avez vendu: §e" + quantity + "x " + material.name();
        // The total is shown with two decimals, for example +160.00.
        String priceMsg = messageService != null
                ? messageService.getMessage("sell.price_received")
                        .replace("{price}", String.format("%.2f", totalPrice))
                : "§7Prix reçu: §a+" + String.format("%.2f", totalPrice) + " coins";
        // The balance is read after the deposit, so it already includes this sale.
        String balanceMsg = messageService != null
                ? messageService.getMessage("sell.new_balance")
                        .replace("{balance}", String.format("%.2f", economy.getBalance(player)))
                : "§7Nouvelle balance: §e" + String.format("%.2f", economy.getBalance(player));

        player.sendMessage(successMsg);
        player.sendMessage(soldMsg);
        player.sendMessage(priceMsg);
        player.sendMessage(balanceMsg);

        // Son de confirmation
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);

        // The only false return is the insufficient-quantity case. A failure while recording is
        // only logged by the database, so the method still returns true.
        return true;
    }

    /**
     * Crée un item simple
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        // A null lore leaves the lore unset. If the item has no meta, the plain item is returned
        // without a name.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Crée le bouton de fermeture
     */
    private ItemStack createCloseButton() {
        String closeName = messageService != null
                ? messageService.getMessage("common.close")
                : "§c§lFermer";
        String closeLore = messageService != null
                ? messageService.getMessage("common.close_menu")
                : "§7Fermer le menu";
        // Uses BARRIER, like the empty-menu notice in slot 22; the two differ only by slot, 22
        // versus 49, and by text.
        return createItem(Material.BARRIER, closeName,
                Arrays.asList(closeLore));
    }

    /**
     * Vérifie si un titre est celui du menu de vente
     */
    public boolean isSellMenu(String title) {
        if (title == null) {
            return false;
        }
        String sellTitle = messageService != null
                ? messageService.getMessage("sell.menu.title")
                : "§6§lVendre - Marché";
        // Matches the exact title, or any title containing "Vendre" or "Sell", so either word
        // still identifies the menu when its title is translated. Other inventories whose titles
        // contain those words also match.
        return title.equals(sellTitle) || title.contains("Vendre") || title.contains("Sell");
    }
}
