/*
 * Frees player inventory slots by deleting whole stacks of low-value materials, then sends the
 * player a grouped summary of what was taken. The summary text comes from a MessageService when
 * one is given, or from built-in French fallbacks otherwise. All methods are static and keep no
 * state apart from the logger. The file also provides helpers that add an item whole or not at
 * all, test whether a material is in the low-value list, and count empty slots.
 */
package fr.elrelia.shop;

import fr.elrelia.i18n.MessageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventoryCleaner {
    private static final Logger logger = Logger.getLogger(InventoryCleaner.class.getName());

    /**
     * The order of this list sets the order of removal: the first pass walks it from top to
     * bottom, so dirt stacks go before cobblestone, and so on. shouldKeepSomeOfItem names six
     * materials from this list.
     */
    private static final List<Material> USELESS_ITEMS = Arrays.asList(
        // Blocs de base infinis
        Material.DIRT, Material.COBBLESTONE, Material.STONE, Material.GRAVEL,
        Material.SAND, Material.DIORITE, Material.GRANITE, Material.ANDESITE,
        Material.NETHERRACK, Material.BLACKSTONE,
        
        // Objets communs peu utiles
        Material.ROTTEN_FLESH, Material.SPIDER_EYE, Material.BONE, Material.GUNPOWDER,
        Material.STRING, Material.STICK, Material.FLINT,
        
        // Graines et aliments basiques
        Material.WHEAT_SEEDS, Material.BEETROOT_SEEDS, Material.PUMPKIN_SEEDS,
        Material.MELON_SEEDS, Material.POTATO, Material.CARROT, Material.BEETROOT,
        
        // Blocs de construction basique
        Material.COBBLESTONE_STAIRS, Material.COBBLESTONE_SLAB, Material.COBBLESTONE_WALL,
        Material.STONE_STAIRS, Material.STONE_SLAB, Material.SMOOTH_STONE, Material.SMOOTH_STONE_SLAB
    );

    public static int freeInventorySpace(Player player, int slotsToFree) {
        return freeInventorySpace(player, slotsToFree, null);
    }

    /**
     * Each removed stack counts as one freed slot, whatever its amount. The return value can be
     * lower than slotsToFree when too few matching stacks exist. When slotsToFree is zero or
     * negative, the check on the next pass breaks at once and nothing is removed. No message is
     * sent unless at least one stack was removed.
     */
    public static int freeInventorySpace(Player player, int slotsToFree, MessageService messageService) {
        PlayerInventory inventory = player.getInventory();
        int slotsFreed = 0;
        List<ItemStack> removedItems = new ArrayList<>();
        
        logger.info("Attempting to free " + slotsToFree + " inventory slots for " + player.getName());
        
        // Première passe : enlever les items vraiment inutiles
        for (Material uselessItem : USELESS_ITEMS) {
            // Stops the walk through the material list as soon as enough slots are freed. The
            // inner loop's condition also stops it partway through a material.
            if (slotsFreed >= slotsToFree) break;
            
            for (int i = 0; i < inventory.getSize() && slotsFreed < slotsToFree; i++) {
                ItemStack item = inventory.getItem(i);
                // For the materials that keep some, a stack is removed only while the inventory
                // holds more of that material than this stack. The total is recounted after each
                // removal. Example: cobblestone stacks of 64 and 10 give a total of 74, which is
                // more than 64, so the 64 stack goes. The total is now 10, which is not more than
                // 10, so the last stack stays.
                if (item != null && item.getType() == uselessItem) {
                    // Vérifier si on peut enlever cet item (garder au moins quelques-uns)
                    if (!shouldKeepSomeOfItem(uselessItem) || countMaterialInInventory(inventory, uselessItem) > item.getAmount()) {
                        // A copy is kept for the summary before the slot is cleared.
                        removedItems.add(item.clone());
                        inventory.setItem(i, null);
                        slotsFreed++;
                        logger.info("Removed " + item.getAmount() + "x " + uselessItem.name() + " from " + player.getName() + "'s inventory");
                    }
                }
            }
        }
        
        // Envoyer un résumé détaillé au joueur
        if (!removedItems.isEmpty()) {
            // Obtenir les traductions ou utiliser les fallback
            String separator = messageService != null ? 
                messageService.getMessage("inventory.cleaner.separator") :
                "\u00a77\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501";
            String title = messageService != null ?
                messageService.getMessage("inventory.cleaner.title") :
                "§6⚠ §eNettoyage automatique de l'inventaire";
            String removed = messageService != null ?
                messageService.getMessage("inventory.cleaner.removed") :
                "§7Les objets suivants ont été retirés pour faire de la place:";
            String useless = messageService != null ?
                messageService.getMessage("inventory.cleaner.useless") :
                "§7Ces objets étaient considérés comme peu utiles.";
            
            player.sendMessage(separator);
            player.sendMessage(title);
            player.sendMessage(removed);
            
            // Grouper les items identiques
            Map<Material, Integer> itemCounts = new HashMap<>();
            // Adds up the amounts of removed stacks that share a material. For example, dirt
            // stacks of 64 and 12 become a single line reading "76x Dirt". Because this is a
            // HashMap, the order of the summary lines is unspecified.
            for (ItemStack item : removedItems) {
                itemCounts.put(item.getType(), itemCounts.getOrDefault(item.getType(), 0) + item.getAmount());
            }
            
            // Afficher les items retirés
            for (Map.Entry<Material, Integer> entry : itemCounts.entrySet()) {
                String materialName = formatMaterialName(entry.getKey());
                // The translated template receives the summed count through {quantity} and the
                // readable name through {item}.
                String itemFormat = messageService != null ?
                    messageService.getMessage("inventory.cleaner.item_format")
                        .replace("{quantity}", String.valueOf(entry.getValue()))
                        .replace("{item}", materialName) :
                    "§f• §c" + entry.getValue() + "x §7" + materialName;
                
                player.sendMessage(itemFormat);
            }
            
            player.sendMessage(useless);
            player.sendMessage(separator);
        }
        
        logger.info("Freed " + slotsFreed + " slots for " + player.getName());
        return slotsFreed;
    }
    
    private static boolean shouldKeepSomeOfItem(Material material) {
        // Pour certains items, on veut garder quelques-uns
        return material == Material.POTATO || material == Material.CARROT || 
               material == Material.BEETROOT || material == Material.WHEAT_SEEDS ||
               material == Material.COBBLESTONE || material == Material.DIRT;
    }
    
    /**
     * Adds up the amounts of every non-null stack of the material across all of the inventory's
     * contents.
     */
    private static int countMaterialInInventory(Inventory inventory, Material material) {
        int count = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }
    
    /**
     * Turns an enum name into title case. For example, SMOOTH_STONE_SLAB becomes "smooth stone
     * slab", which becomes "Smooth Stone Slab".
     */
    private static String formatMaterialName(Material material) {
        String name = material.name().toLowerCase().replace('_', ' ');
        // Splitter et capitaliser chaque mot
        String[] words = name.split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (result.length() > 0) result.append(" ");
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * Adds the item whole or not at all: when the rest does not fit, what was added is taken back.
     * @return true if all of it was added
     */
    public static boolean addAllOrNothing(Player player, ItemStack item) {
        // Bukkit's addItem returns the parts that did not fit. When a single item is passed in,
        // any leftover is stored under key 0.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
        if (leftover.isEmpty()) {
            return true;
        }
        ItemStack given = item.clone();
        // The amount actually added is the requested amount minus the leftover. For example, if 64
        // are requested and 10 are left over, 54 are removed again.
        given.setAmount(item.getAmount() - leftover.get(0).getAmount());
        player.getInventory().removeItem(given);
        return false;
    }

    public static boolean isUselessItem(Material material) {
        return USELESS_ITEMS.contains(material);
    }

    /**
     * A slot counts as free when it is null or holds AIR, across everything getContents returns.
     */
    public static int getFreeSlots(Inventory inventory) {
        int freeSlots = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType() == Material.AIR) {
                freeSlots++;
            }
        }
        return freeSlots;
    }
}
