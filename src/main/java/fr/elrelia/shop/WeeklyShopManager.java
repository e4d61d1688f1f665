/*
 * Builds and serves a shop stock that changes once per week, split into armor, weapons, bows,
 * tools and resources. refreshShopIfNeeded compares the current week number with the stored one.
 * When they differ, generateWeeklyItems refills the shopItems map from a Random seeded by year and
 * week, so a given week's draw repeats across restarts as long as the generators stay the same.
 * The gear generators pick materials, shuffle enchantment pools, roll levels capped by the tier
 * from getTier, and derive a price from tier and enchantments. Resources come from a fixed table
 * priced through DynamicPricing, and getItems hands out copies, adding custom resources once a
 * ShopResourcesManager has been set.
 */
package fr.elrelia.shop;

import fr.elrelia.economy.DynamicPricing;
import fr.elrelia.economy.MarketDatabase;
import fr.elrelia.i18n.MessageService;

import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.plugin.Plugin;

/**
 * Nothing in this class schedules refreshShopIfNeeded, so after construction the stock stays
 * unchanged until some caller checks the week again.
 */
public class WeeklyShopManager {

    private final Plugin plugin;
    private final MarketDatabase database;
    private final DynamicPricing pricing;
    private final MessageService messageService;
    private final ItemNameTranslator itemNameTranslator;
    /**
     * Not final because it is injected after construction through setResourcesManager. It stays
     * null until then, and getItems skips custom resources while it is null.
     */
    private ShopResourcesManager resourcesManager;
    /**
     * Holds one list per category and is replaced wholesale on each weekly regeneration. A
     * category never put here comes back empty from getItems.
     */
    private final Map<ShopCategory, List<ShopItem>> shopItems = new HashMap<>();
    /**
     * Starts at -1, which no week number equals, so the first refreshShopIfNeeded call, made by
     * the constructor, always generates stock.
     */
    private int currentWeek = -1;
    
    public WeeklyShopManager(Plugin plugin, MarketDatabase database, DynamicPricing pricing, MessageService messageService) {
        this.plugin = plugin;
        this.database = database;
        this.pricing = pricing;
        this.messageService = messageService;
        this.itemNameTranslator = new ItemNameTranslator(messageService);
        // Generating here gives the shop items as soon as the manager exists, naming them through
        // the translator created on the previous line.
        refreshShopIfNeeded();
    }
    
    public void setResourcesManager(ShopResourcesManager resourcesManager) {
        this.resourcesManager = resourcesManager;
    }

    /**
     * Regenerates only when the week number changes, so calling it many times within one week is
     * cheap and leaves the stock and its prices as they were.
     */
    public void refreshShopIfNeeded() {
        int week = getCurrentWeekNumber();
        if (week != currentWeek) {
            currentWeek = week;
            generateWeeklyItems();
            plugin.getLogger().info("Weekly shop generated for week " + week);
        }
    }

    private int getCurrentWeekNumber() {
        LocalDate date = LocalDate.now();
        // The French locale makes weeks start on Monday, with the first week of the year holding
        // at least four days, so the result changes on Mondays and ranges from 1 to 53.
        WeekFields weekFields = WeekFields.of(Locale.FRANCE);
        return date.get(weekFields.weekOfWeekBasedYear());
    }

    private void generateWeeklyItems() {
        shopItems.clear();
        
        // Combines year and week into one seed, e.g. week 7 of year Y gives Y*100 + 7, so every
        // server start during that week draws the same sequence.
        long seed = LocalDate.now().getYear() * 100L + currentWeek;
        Random random = new Random(seed);
        
        // All four gear generators share one Random in this order, so reordering these calls or
        // adding draws inside a generator changes every later category's stock for the week.
        // Resources don't draw from it.
        shopItems.put(ShopCategory.ARMOR, generateArmorItems(random));
        shopItems.put(ShopCategory.WEAPONS, generateWeaponItems(random));
        shopItems.put(ShopCategory.BOWS, generateBowItems(random));
        shopItems.put(ShopCategory.TOOLS, generateToolItems(random));
        shopItems.put(ShopCategory.RESOURCES, generateResourceItems(random));
    }

    private List<ShopItem> generateArmorItems(Random random) {
        List<ShopItem> items = new ArrayList<>();
        
        Material[] helmets = {Material.LEATHER_HELMET, Material.CHAINMAIL_HELMET, 
                              Material.IRON_HELMET, Material.DIAMOND_HELMET, Material.NETHERITE_HELMET};
        Material[] chestplates = {Material.LEATHER_CHESTPLATE, Material.CHAINMAIL_CHESTPLATE, 
                                   Material.IRON_CHESTPLATE, Material.DIAMOND_CHESTPLATE, Material.NETHERITE_CHESTPLATE};
        Material[] leggings = {Material.LEATHER_LEGGINGS, Material.CHAINMAIL_LEGGINGS, 
                                Material.IRON_LEGGINGS, Material.DIAMOND_LEGGINGS, Material.NETHERITE_LEGGINGS};
        Material[] boots = {Material.LEATHER_BOOTS, Material.CHAINMAIL_BOOTS, 
                            Material.IRON_BOOTS, Material.DIAMOND_BOOTS, Material.NETHERITE_BOOTS};
        
        // Each call adds three pieces, so the armor category holds twelve items grouped as
        // helmets, chestplates, leggings, then boots.
        items.addAll(generateArmorPiece(random, helmets));
        items.addAll(generateArmorPiece(random, chestplates));
        items.addAll(generateArmorPiece(random, leggings));
        items.addAll(generateArmorPiece(random, boots));
        
        return items;
    }

    private List<ShopItem> generateArmorPiece(Random rand, Material[] materials) {
        List<ShopItem> items = new ArrayList<>();
        
        for (int i = 0; i < 3; i++) {
            // Each of the five materials is equally likely, so leather comes up as often as
            // netherite.
            Material material = materials[rand.nextInt(materials.length)];
            int tier = getTier(material);
            
            Map<Enchantment, Integer> enchantments = new HashMap<>();
            // One to three enchantments are drawn, and the pool always holds more than three, so
            // the count is always reached.
            int enchantCount = 1 + rand.nextInt(3);
            
            // Rebuilt for every piece, so each shuffle starts from the same order and the draw
            // depends only on the Random state.
            List<Enchantment> armorEnchants = Arrays.asList(
                Enchantment.PROTECTION, Enchantment.FIRE_PROTECTION, 
                Enchantment.BLAST_PROTECTION, Enchantment.PROJECTILE_PROTECTION,
                Enchantment.THORNS, Enchantment.UNBREAKING, Enchantment.MENDING
            );
            
            String materialName = material.name();
            if (materialName.contains("HELMET")) {
                // Arrays.asList returns a fixed-size list that rejects add, so it is copied into
                // an ArrayList before the slot-specific enchantments are appended.
                armorEnchants = new ArrayList<>(armorEnchants);
                armorEnchants.add(Enchantment.RESPIRATION);
                armorEnchants.add(Enchantment.AQUA_AFFINITY);
            } else if (materialName.contains("BOOTS")) {
                armorEnchants = new ArrayList<>(armorEnchants);
                armorEnchants.add(Enchantment.FEATHER_FALLING);
                armorEnchants.add(Enchantment.DEPTH_STRIDER);
            }
            
            // Shuffling and then taking the first enchantCount entries picks distinct
            // enchantments, so no key in the map is ever overwritten.
            Collections.shuffle(armorEnchants, rand);
            for (int j = 0; j < enchantCount && j < armorEnchants.size(); j++) {
                Enchantment enchant = armorEnchants.get(j);
                // Level runs from 1 to the smaller of the enchantment's max level and tier + 2.
                // Example: Protection (max 4) on leather, tier 0, gives min(4, 2) = 2, so level 1
                // or 2. On netherite, tier 4, min(4, 6) allows 1 to 4. Mending (max 1) is always
                // 1.
                int level = 1 + rand.nextInt(Math.min(enchant.getMaxLevel(), tier + 2));
                enchantments.put(enchant, level);
            }
            
            // Worked example: an iron chestplate (tier 2) with a roll of 120 has a base of 1120.
            // With two enchantments at levels 3 and 1, the enchantment part is 2*300 + 4*200 =
            // 1400, for a price of 2520.
            double basePrice = tier * 500 + rand.nextInt(500);
            double enchantPrice = enchantments.size() * 300 + 
                enchantments.values().stream().mapToInt(Integer::intValue).sum() * 200;
            double price = basePrice + enchantPrice;
            
            // The name uses the language active at generation, so a later language switch only
            // shows after the next weekly regeneration.
            String itemName = itemNameTranslator.getTranslatedItemName(material, messageService.getCurrentLanguage());
            items.add(new ShopItem(material, enchantments, price, itemName, 1, ImageMapper.getImageUrl(material), messageService));
        }
        
        return items;
    }

    private List<ShopItem> generateWeaponItems(Random random) {
        List<ShopItem> items = new ArrayList<>();
        
        Material[] swords = {Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD, 
                             Material.DIAMOND_SWORD, Material.NETHERITE_SWORD};
        Material[] axes = {Material.WOODEN_AXE, Material.STONE_AXE, Material.IRON_AXE, 
                           Material.DIAMOND_AXE, Material.NETHERITE_AXE};
        
        // Four swords and then two axes, six weapons in all, always in that order in the list.
        for (int i = 0; i < 4; i++) {
            items.add(generateWeapon(random, swords));
        }
        
        for (int i = 0; i < 2; i++) {
            items.add(generateWeapon(random, axes));
        }
        
        return items;
    }

    private ShopItem generateWeapon(Random rand, Material[] materials) {
        Material material = materials[rand.nextInt(materials.length)];
        int tier = getTier(material);
        
        Map<Enchantment, Integer> enchantments = new HashMap<>();
        // One to four enchantments come from a pool of nine, so the size bound in the loop below
        // never limits the count.
        int enchantCount = 1 + rand.nextInt(4);
        
        List<Enchantment> weaponEnchants = new ArrayList<>(Arrays.asList(
            Enchantment.SHARPNESS, Enchantment.SMITE, Enchantment.BANE_OF_ARTHROPODS,
            Enchantment.KNOCKBACK, Enchantment.FIRE_ASPECT, Enchantment.LOOTING,
            Enchantment.SWEEPING_EDGE, Enchantment.UNBREAKING, Enchantment.MENDING
        ));
        
        Collections.shuffle(weaponEnchants, rand);
        for (int j = 0; j < enchantCount && j < weaponEnchants.size(); j++) {
            Enchantment enchant = weaponEnchants.get(j);
            int level = 1 + rand.nextInt(Math.min(enchant.getMaxLevel(), tier + 2));
            enchantments.put(enchant, level);
        }
        
        // Same scheme as armor with smaller weights. For example, a diamond sword (tier 3) with a
        // roll of 50 and Sharpness 4 alone costs 1250 + 250 + 4*180 = 2220.
        double basePrice = tier * 400 + rand.nextInt(400);
        double enchantPrice = enchantments.size() * 250 + 
            enchantments.values().stream().mapToInt(Integer::intValue).sum() * 180;
        double price = basePrice + enchantPrice;
        
        String itemName = itemNameTranslator.getTranslatedItemName(material, messageService.getCurrentLanguage());
        return new ShopItem(material, enchantments, price, itemName, 1, ImageMapper.getImageUrl(material), messageService);
    }

    private List<ShopItem> generateBowItems(Random rand) {
        List<ShopItem> items = new ArrayList<>();
        
        // Always four bows, all Material.BOW, differing only in enchantments and price.
        for (int i = 0; i < 4; i++) {
            Map<Enchantment, Integer> enchantments = new HashMap<>();
            int enchantCount = 1 + rand.nextInt(3);
            
            List<Enchantment> bowEnchants = new ArrayList<>(Arrays.asList(
                Enchantment.POWER, Enchantment.PUNCH, Enchantment.FLAME,
                Enchantment.INFINITY, Enchantment.UNBREAKING, Enchantment.MENDING
            ));
            
            Collections.shuffle(bowEnchants, rand);
            for (int j = 0; j < enchantCount && j < bowEnchants.size(); j++) {
                Enchantment enchant = bowEnchants.get(j);
                // With no material tier, levels are capped only by the enchantment's own maximum.
                // For example, Power can roll 1 to 5, and Flame or Infinity is always 1.
                int level = 1 + rand.nextInt(enchant.getMaxLevel());
                enchantments.put(enchant, level);
            }
            
            // The base price is 800 to 1199, the same for any bow. Enchantments are then added
            // with the armor weights.
            double basePrice = 800 + rand.nextInt(400);
            double enchantPrice = enchantments.size() * 300 + 
                enchantments.values().stream().mapToInt(Integer::intValue).sum() * 200;
            double price = basePrice + enchantPrice;
            
            String itemName = itemNameTranslator.getTranslatedItemName(Material.BOW, messageService.getCurrentLanguage());
            items.add(new ShopItem(Material.BOW, enchantments, price, itemName, 1, ImageMapper.getImageUrl(Material.BOW), messageService));
        }
        
        return items;
    }

    private List<ShopItem> generateToolItems(Random random) {
        List<ShopItem> items = new ArrayList<>();
        
        Material[] pickaxes = {Material.WOODEN_PICKAXE, Material.STONE_PICKAXE, Material.IRON_PICKAXE, 
                               Material.DIAMOND_PICKAXE, Material.NETHERITE_PICKAXE};
        Material[] shovels = {Material.WOODEN_SHOVEL, Material.STONE_SHOVEL, Material.IRON_SHOVEL, 
                              Material.DIAMOND_SHOVEL, Material.NETHERITE_SHOVEL};
        
        // Three pickaxes followed by two shovels, five tools in all.
        for (int i = 0; i < 3; i++) {
            items.add(generateTool(random, pickaxes));
        }
        
        for (int i = 0; i < 2; i++) {
            items.add(generateTool(random, shovels));
        }
        
        return items;
    }

    private ShopItem generateTool(Random rand, Material[] materials) {
        Material material = materials[rand.nextInt(materials.length)];
        int tier = getTier(material);
        
        Map<Enchantment, Integer> enchantments = new HashMap<>();
        int enchantCount = 1 + rand.nextInt(3);
        
        List<Enchantment> toolEnchants = new ArrayList<>(Arrays.asList(
            Enchantment.EFFICIENCY, Enchantment.FORTUNE, Enchantment.SILK_TOUCH,
            Enchantment.UNBREAKING, Enchantment.MENDING
        ));
        
        Collections.shuffle(toolEnchants, rand);
        for (int j = 0; j < enchantCount && j < toolEnchants.size(); j++) {
            Enchantment enchant = toolEnchants.get(j);
            int level = 1 + rand.nextInt(Math.min(enchant.getMaxLevel(), tier + 2));
            enchantments.put(enchant, level);
        }
        
        // For example, a stone pickaxe (tier 1) with a roll of 100, Efficiency 2 and Unbreaking 1
        // costs 450 + 2*250 + 3*180 = 1490.
        double basePrice = tier * 350 + rand.nextInt(350);
        double enchantPrice = enchantments.size() * 250 + 
            enchantments.values().stream().mapToInt(Integer::intValue).sum() * 180;
        double price = basePrice + enchantPrice;
        
        String itemName = itemNameTranslator.getTranslatedItemName(material, messageService.getCurrentLanguage());
        return new ShopItem(material, enchantments, price, itemName, 1, ImageMapper.getImageUrl(material), messageService);
    }

    private List<ShopItem> generateResourceItems(Random random) {
        List<ShopItem> items = new ArrayList<>();
        
        // Rows are read by position, so the first three entries of each row must stay a Material,
        // a String and an Integer, or the casts below throw ClassCastException.
        Object[][] resources = {
            {Material.TORCH, "Torches", 64, 50.0},
            {Material.GLOWSTONE, "Pierre Lumineuse", 16, 150.0},
            {Material.COAL, "Charbon", 64, 100.0},
            {Material.IRON_INGOT, "Lingots de Fer", 32, 200.0},
            {Material.GOLD_INGOT, "Lingots d'Or", 16, 300.0},
            {Material.DIAMOND, "Diamants", 8, 800.0},
            {Material.EMERALD, "Émeraudes", 8, 600.0},
            {Material.COBBLESTONE, "Pierres", 64, 30.0},
            {Material.OAK_PLANKS, "Planches de Chêne", 64, 40.0},
            {Material.GLASS, "Verre", 64, 60.0},
            {Material.STONE_BRICKS, "Briques de Pierre", 64, 80.0},
            {Material.REDSTONE, "Poudre de Redstone", 64, 150.0},
            {Material.REDSTONE_TORCH, "Torche de Redstone", 16, 80.0},
            {Material.ENDER_PEARL, "Perles de l'Ender", 16, 400.0},
            {Material.BLAZE_ROD, "Bâtons de Blaze", 16, 350.0},
            {Material.OBSIDIAN, "Obsidienne", 16, 200.0},
            {Material.CRAFTING_TABLE, "Table de Craft", 4, 20.0},
            {Material.FURNACE, "Fourneau", 4, 30.0},
            {Material.CHEST, "Coffre", 8, 50.0},
            {Material.LADDER, "Échelles", 64, 80.0},
            {Material.BUCKET, "Seau Vide", 4, 100.0},
            {Material.WATER_BUCKET, "Seau d'Eau", 1, 120.0},
            {Material.LAVA_BUCKET, "Seau de Lave", 1, 180.0},
            {Material.BREAD, "Pain", 32, 60.0},
            {Material.COOKED_BEEF, "Bœuf Cuit", 32, 80.0},
            {Material.GOLDEN_APPLE, "Pomme Dorée", 4, 250.0},
            {Material.ENDER_CHEST, "Coffre de l'Ender", 1, 500.0},
            {Material.ANVIL, "Enclume", 1, 300.0},
            {Material.BOOK, "Livre", 16, 50.0},
            {Material.BOOKSHELF, "Bibliothèque", 16, 100.0}
        };
        
        // One empty map instance is passed to every resource item.
        Map<Enchantment, Integer> noEnchantments = new HashMap<>();
        
        for (Object[] resource : resources) {
            Material material = (Material) resource[0];
            String name = (String) resource[1];
            int quantity = (int) resource[2];
            // The price is the unit buy price from DynamicPricing times the stack size. It is
            // taken once at generation and stored in the item.
            double price = pricing.getBuyPrice(material) * quantity;
            
            // Quantities above one are appended, e.g. "Charbon (x64)", while single items such as
            // the anvil keep the bare name. These names are fixed strings that never go through
            // the translator.
            String displayName = name + (quantity > 1 ? " (x" + quantity + ")" : "");
            items.add(new ShopItem(material, noEnchantments, price, displayName, quantity, ImageMapper.getImageUrl(material), messageService));
        }
        
        return items;
    }

    public List<ShopItem> getItems(ShopCategory category) {
        // Copies the stored list so callers can add or remove entries without touching the week's
        // stock. An unknown category yields an empty list.
        List<ShopItem> items = new ArrayList<>(shopItems.getOrDefault(category, new ArrayList<>()));
        
        // Ajouter les ressources personnalisées pour la catégorie RESOURCES
        if (category == ShopCategory.RESOURCES && resourcesManager != null) {
            // Custom resources are fetched on every call and appended after the weekly ones, so
            // they are not part of the seeded draw and are not cleared by regeneration.
            List<ShopItem> customResources = resourcesManager.getResourcesForCategory(category);
            items.addAll(customResources);
        }
        
        return items;
    }

    /**
     * Checks the material name from the highest tier down. Chainmail shares tier 2 with iron, and
     * a name matching none of these, such as leather or wooden gear, gets 0.
     */
    private int getTier(Material material) {
        String name = material.name();
        if (name.contains("NETHERITE")) return 4;
        if (name.contains("DIAMOND")) return 3;
        if (name.contains("IRON")) return 2;
        if (name.contains("CHAINMAIL")) return 2;
        if (name.contains("STONE")) return 1;
        return 0;
    }
}
