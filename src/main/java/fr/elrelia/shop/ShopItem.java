/*
 * ShopItem holds the data for one shop entry: material, enchantments, price, display name,
 * quantity, image URL and an optional message service. Each shorter constructor delegates to the
 * next longer one, using quantity 1, an image URL looked up from the material, and no message
 * service. toItemStack builds the menu icon, and its lore depends on whether the item is
 * enchanted, stackable or neither. toDeliverableItemStack builds the stack handed to the buyer,
 * carrying only the name and enchantments. When no message service is set, every label falls back
 * to built-in French text.
 */
package fr.elrelia.shop;

import fr.elrelia.i18n.MessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Represents an item in the shop.
 */
public class ShopItem {

    private final Material material;
    /**
     * Stored as passed in. toItemStack iterates it without a null check, so it needs a non-null
     * map; toDeliverableItemStack accepts null.
     */
    private final Map<Enchantment, Integer> enchantments;
    /**
     * In the stackable branch of toItemStack this is read as the price for quantity units, not for
     * one unit.
     */
    private final double price;
    private final String displayName;
    private final int quantity;
    private final String imageUrl;
    /**
     * May be null. Every lookup then uses a hard-coded fallback label.
     */
    private final MessageService messageService;

    public ShopItem(Material material, Map<Enchantment, Integer> enchantments, double price, String displayName) {
        this(material, enchantments, price, displayName, 1);
    }

    public ShopItem(Material material, Map<Enchantment, Integer> enchantments, double price, String displayName, int quantity) {
        // The image URL is derived from the material alone.
        this(material, enchantments, price, displayName, quantity, ImageMapper.getImageUrl(material));
    }

    public ShopItem(Material material, Map<Enchantment, Integer> enchantments, double price, String displayName, int quantity, String imageUrl) {
        this(material, enchantments, price, displayName, quantity, imageUrl, null);
    }

    public ShopItem(Material material, Map<Enchantment, Integer> enchantments, double price, String displayName, int quantity, String imageUrl, MessageService messageService) {
        this.material = material;
        this.enchantments = enchantments;
        this.price = price;
        this.displayName = displayName;
        this.quantity = quantity;
        this.imageUrl = imageUrl;
        this.messageService = messageService;
    }

    public Material getMaterial() {
        return material;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return enchantments;
    }

    public double getPrice() {
        return price;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Converts this ShopItem to an ItemStack for display in menus.
     */
    public ItemStack toItemStack() {
        // The icon is a single unit; quantity only affects the lore, not the stack amount.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            // Set display name with formatting
            meta.setDisplayName("§6" + displayName);

            // Add lore with price and enchantments
            List<String> lore = new ArrayList<>();
            // An empty first line separates the name from the details.
            lore.add("");

            // Determine if item is stackable (regardless of current quantity)
            int stackCap = new ItemStack(material).getMaxStackSize();
            boolean stackable = stackCap > 1;

            // Enchantments are checked first, so an enchanted item that could stack still shows a
            // single price and no quick-buy options.
            if (!enchantments.isEmpty()) {
                // Item with enchantments - don't show quick buy options
                String enchantmentsTitle = messageService != null ? messageService.getMessage("shop.enchantments.title") : "Enchantements";
                String coins = messageService != null ? messageService.getMessage("shop.item.coins") : "coins";
                lore.add("§7" + enchantmentsTitle + ":");
                for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
                    String enchantName = getEnchantmentName(entry.getKey());
                    lore.add("  §b" + enchantName + " " + getRomanNumeral(entry.getValue()));
                }
                lore.add("");
                String priceLabel = messageService != null ? messageService.getMessage("shop.item.price") : "Prix";
                lore.add("§e" + priceLabel + ": §a" + String.format("%.2f", price) + " " + coins);
                lore.add("");
                String clickToBuy = messageService != null ? messageService.getMessage("shop.item.click_to_buy") : "Cliquez pour acheter";
                lore.add("§e§l» " + clickToBuy);
            } else if (stackable) {
                // Full stacks: show quick options even if base price was for 1 unit
                double unit = price / Math.max(1, quantity);
                // A right click buys the listed bundle when quantity is above 1, otherwise a full
                // stack. For example, price 5, quantity 1 and cap 64 give x64 for 320.00.
                int rightQty = (quantity > 1) ? quantity : stackCap;
                double rightPrice = unit * rightQty;

                String quickBuy = messageService != null ? messageService.getMessage("shop.item.quick_buy") : "Achat rapide";
                String leftClick = messageService != null ? messageService.getMessage("shop.item.left_click") : "Clic gauche";
                String rightClick = messageService != null ? messageService.getMessage("shop.item.right_click") : "Clic droit";
                String forText = messageService != null ? messageService.getMessage("shop.item.for") : "pour";
                String coins = messageService != null ? messageService.getMessage("shop.item.coins") : "coins";
                
                lore.add("§7" + quickBuy + ":");
                lore.add("§7- §e" + leftClick + "§7: 1 " + forText + " §a" + String.format("%.2f", unit) + " " + coins);
                lore.add("§7- §e" + rightClick + "§7: x" + rightQty + " " + forText + " §a" + String.format("%.2f", rightPrice) + " " + coins);
                lore.add("");
                lore.add("§e§l» " + leftClick + ": 1, " + rightClick + ": x" + rightQty);
            } else {
                // Non-stackable, no enchantments: show price only
                String priceLabel = messageService != null ? messageService.getMessage("shop.item.price") : "Prix";
                String coins = messageService != null ? messageService.getMessage("shop.item.coins") : "coins";
                lore.add("§e" + priceLabel + ": §a" + String.format("%.2f", price) + " " + coins);
                lore.add("");
                String clickToBuy = messageService != null ? messageService.getMessage("shop.item.click_to_buy") : "Cliquez pour acheter";
                lore.add("§e§l» " + clickToBuy);
            }

            // getItemMeta hands back a copy, so the edited meta must be written back with
            // setItemMeta or the name and lore are lost.
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        // Add enchantments
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            // These are applied after setItemMeta so that writing the meta cannot replace them.
            // The unsafe variant skips the level and applicability checks, which allows levels
            // above the vanilla maximum.
            item.addUnsafeEnchantment(entry.getKey(), entry.getValue());
        }

        return item;
    }

    /**
     * Creates a deliverable ItemStack without shop-specific lore.
     */
    public ItemStack toDeliverableItemStack() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // An empty or null name leaves the material's default name in place.
        if (meta != null && displayName != null && !displayName.isEmpty()) {
            meta.setDisplayName("§6" + displayName);
            item.setItemMeta(meta);
        }

        // Add enchantments (they will be delivered as-is)
        if (enchantments != null) {
            for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
                item.addUnsafeEnchantment(entry.getKey(), entry.getValue());
            }
        }

        return item;
    }

    /**
     * Gets the translated name for an enchantment.
     */
    private String getEnchantmentName(Enchantment enchantment) {
        if (messageService == null) {
            // Without a message service the raw key is returned with its underscores kept, for
            // example fire_aspect.
            return enchantment.getKey().getKey();
        }
        String key = "enchantment." + enchantment.getKey().getKey();
        String translated = messageService.getMessage(key);
        // A result equal to the lookup key counts as a missing translation. The key is then shown
        // with spaces instead of underscores, so fire_aspect becomes fire aspect.
        if (translated.equals(key)) {
            return enchantment.getKey().getKey().replace("_", " ");
        }
        return translated;
    }

    /**
     * Converts a number to Roman numeral for enchantment levels.
     */
    private String getRomanNumeral(int number) {
        // Only levels 1 to 10 become numerals. Any other level, such as 0 or 255, is shown as
        // plain digits.
        return switch (number) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> String.valueOf(number);
        };
    }
}
