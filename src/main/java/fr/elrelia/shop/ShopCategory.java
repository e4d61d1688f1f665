/*
 * Lists the shop's five item categories, each with two message keys and a menu icon. The display
 * name and description are not set by the constructor. initializeStrings must run first to fill
 * them; until then the getters return "Unknown" and an empty string.
 */
package fr.elrelia.shop;

import fr.elrelia.i18n.MessageService;

import org.bukkit.Material;

/**
 * Enumération des catégories d'items du shop
 */
public enum ShopCategory {
    ARMOR("shop.category.armor", "shop.category.armor_desc", Material.DIAMOND_CHESTPLATE),
    WEAPONS("shop.category.weapons", "shop.category.weapons_desc", Material.DIAMOND_SWORD),
    BOWS("shop.category.bows", "shop.category.bows_desc", Material.BOW),
    TOOLS("shop.category.tools", "shop.category.tools_desc", Material.DIAMOND_PICKAXE),
    RESOURCES("shop.category.resources", "shop.category.resources_desc", Material.TORCH);
    
    private final String displayNameKey;
    private final String descriptionKey;
    private final Material icon;
    /**
     * These two fields are mutable state on the enum singletons, so they are shared by all users
     * of a category. Each call to initializeStrings overwrites them.
     */
    private String displayName;
    private String description;
    
    ShopCategory(String displayNameKey, String descriptionKey, Material icon) {
        this.displayNameKey = displayNameKey;
        this.descriptionKey = descriptionKey;
        this.icon = icon;
    }
    
    /**
     * Initialise les chaînes localisées pour toutes les catégories
     */
    public static void initializeStrings(MessageService messageService) {
        // With no message service, fixed French strings are assigned. Otherwise each category
        // looks up its own two keys, so a new constant needs keys in the message files.
        if (messageService == null) {
            // Fallback to French if message service is not available
            ARMOR.displayName = "§9§lArmures";
            ARMOR.description = "Casques, plastrons, jambières et bottes";
            WEAPONS.displayName = "§c§lArmes";
            WEAPONS.description = "Épées et haches de combat";
            BOWS.displayName = "§6§lArcs";
            BOWS.description = "Arcs enchantés";
            TOOLS.displayName = "§a§lOutils";
            TOOLS.description = "Pioches et pelles";
            RESOURCES.displayName = "§e§lRessources";
            RESOURCES.description = "Torches, blocs et matériaux";
        } else {
            // Initialize with localized strings
            for (ShopCategory category : values()) {
                category.displayName = messageService.getMessage(category.displayNameKey);
                category.description = messageService.getMessage(category.descriptionKey);
            }
        }
    }
    
    /**
     * These fallbacks cover calls made before initializeStrings has run.
     */
    public String getDisplayName() { return displayName != null ? displayName : "Unknown"; }
    public Material getIcon() { return icon; }
    public String getDescription() { return description != null ? description : ""; }
}
