/*
 * Builds an image URL for a Bukkit material by joining a fixed base, the material's enum name in
 * lowercase, and a PNG extension. A null material uses a fixed fallback item id instead.
 */
package fr.elrelia.shop;

import java.util.Locale;

import org.bukkit.Material;

public class ImageMapper {
    private static final String ITEM_IMAGE_BASE_URL = "https://minecraftitemids.com/item/32/";
    private static final String IMAGE_EXTENSION = ".png";
    private static final String FALLBACK_ITEM_ID = "diamond_boots";

    public static String getImageUrl(Material material) {
        String itemId = getItemId(material);
        // For example, Material.IRON_INGOT yields the base followed by "iron_ingot.png".
        return ITEM_IMAGE_BASE_URL + itemId + IMAGE_EXTENSION;
    }

    private static String getItemId(Material material) {
        if (material == null) {
            return FALLBACK_ITEM_ID;
        }

        // Le nom du materiau correspond exactement au nom du fichier PNG
        return material.name().toLowerCase(Locale.ROOT);
    }
}
