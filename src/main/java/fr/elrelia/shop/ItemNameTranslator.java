/*
 * Builds a localized item name by sorting a material's enum name, through substring checks, into a
 * tier key and a tool or armor type key. Each key is looked up for the given locale through the
 * MessageService, and the results are put into the "item.format" template. BOW skips the template
 * and has its own message. A name that matches no check falls back to the raw enum name.
 */
package fr.elrelia.shop;

import fr.elrelia.i18n.MessageService;

import org.bukkit.Material;

public class ItemNameTranslator {
    
    private final MessageService messageService;
    
    public ItemNameTranslator(MessageService messageService) {
        this.messageService = messageService;
    }
    
    /**
     * The first matching substring wins, so the order of the checks decides names that contain
     * several of them. For example, STONE_SWORD and COBBLESTONE both match "stone", and WOODEN_AXE
     * matches "wood". Names that match nothing, such as LEATHER_BOOTS, return "LEATHER_BOOTS" as
     * it stands.
     */
    public String getMaterialName(Material material, String locale) {
        String materialLower = material.name().toLowerCase();
        
        // Vérifier l'ordre correct : netherite AVANT diamond
        if (materialLower.contains("netherite")) {
            return messageService.getMessage("material.netherite", locale);
        } else if (materialLower.contains("diamond")) {
            return messageService.getMessage("material.diamond", locale);
        } else if (materialLower.contains("gold") || materialLower.contains("golden")) {
            return messageService.getMessage("material.gold", locale);
        } else if (materialLower.contains("iron")) {
            return messageService.getMessage("material.iron", locale);
        } else if (materialLower.contains("stone")) {
            return messageService.getMessage("material.stone", locale);
        } else if (materialLower.contains("wood") || materialLower.contains("wooden")) {
            return messageService.getMessage("material.wooden", locale);
        }
        
        // Fallback au nom original
        return material.name();
    }
    
    /**
     * The checks run in order and the first match returns. For example, IRON_HOE gives the
     * "item.type.hoe" message, and DIAMOND_PICKAXE gives the pickaxe message even though it also
     * contains "axe". A material that matches no check, such as STICK, returns its enum name.
     */
    public String getItemTypeName(Material material, String locale) {
        String materialLower = material.name().toLowerCase();
        
        // Types d'items principaux (pickaxe avant axe, car "pickaxe" contient "axe")
        if (materialLower.contains("sword")) {
            return messageService.getMessage("item.type.sword", locale);
        } else if (materialLower.contains("pickaxe")) {
            return messageService.getMessage("item.type.pickaxe", locale);
        } else if (materialLower.contains("axe")) {
            return messageService.getMessage("item.type.axe", locale);
        } else if (materialLower.contains("shovel") || materialLower.contains("spade")) {
            return messageService.getMessage("item.type.shovel", locale);
        } else if (materialLower.contains("hoe")) {
            return messageService.getMessage("item.type.hoe", locale);
        } else if (materialLower.contains("helmet")) {
            return messageService.getMessage("item.type.helmet", locale);
        } else if (materialLower.contains("chestplate")) {
            return messageService.getMessage("item.type.chestplate", locale);
        } else if (materialLower.contains("leggings")) {
            return messageService.getMessage("item.type.leggings", locale);
        } else if (materialLower.contains("boots")) {
            return messageService.getMessage("item.type.boots", locale);
        } else if (materialLower.contains("bow")) {
            return messageService.getMessage("item.type.bow", locale);
        }
        
        // Fallback au nom original
        return material.name();
    }
    
    public String getTranslatedItemName(Material material, String locale) {
        String typeName = getItemTypeName(material, locale);
        String materialName = getMaterialName(material, locale);
        
        // Cas spéciaux pour certains items
        if (material == Material.BOW) {
            // The BOW case ignores the type and material names computed above and returns one
            // fixed message for the locale.
            return messageService.getMessage("item.enchanted_bow", locale);
        }
        
        // Format standard : "Type" + Material
        String format = messageService.getMessage("item.format", locale);
        
        // Debug output
        String result = format.replace("{type}", typeName).replace("{material}", materialName);
        // Writes one line to standard output on every call that gets past the BOW case.
        System.out.println("[ItemNameTranslator] Material: " + material.name() + " | Locale: " + locale + " | Type: " + typeName + " | Material: " + materialName + " | Result: " + result);
        return result;
    }
}
