/*
 * Holds one shop purchase for later delivery: the item's material, enchantments, display name,
 * quantity, total price and image URL, plus a random id, the purchase time and a mutable processed
 * flag. The first constructor copies these values from a ShopItem at purchase time. The second
 * takes every field as given, including id, time and flag. toShopItem turns the record back into
 * an item for delivery, and getDescription gives a readable line. createGson builds the Gson that
 * stores lists of these records as JSON, writing dates, materials and enchantments as strings.
 */
package fr.elrelia.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

/**
 * Représente une transaction en attente pour un joueur hors ligne
 */
public class PendingTransaction {
    /**
     * The first constructor fills this with a random UUID string, so two purchases of the same
     * item still get distinct ids.
     */
    private final String transactionId;
    private final String playerName;
    private final String userId;
    private final Material material;
    private final Map<Enchantment, Integer> enchantments;
    private final String displayName;
    private final int quantity;
    /**
     * This is the price of the whole purchase, not of one unit; toShopItem divides it back by
     * quantity.
     */
    private final double totalPrice;
    private final String imageUrl;
    private final LocalDateTime purchaseTime;
    /**
     * This is the only non-final field and it changes only through markAsProcessed. Processed
     * records stay in the manager's queue until its cleanup removes those older than 30 days.
     */
    private boolean processed;
    
    public PendingTransaction(String playerName, String userId, ShopItem item, int quantity) {
        this.transactionId = UUID.randomUUID().toString();
        this.playerName = playerName;
        this.userId = userId;
        this.material = item.getMaterial();
        this.enchantments = item.getEnchantments();
        this.displayName = item.getDisplayName();
        this.quantity = quantity;
        // The price is fixed at purchase time, so later price changes on the ShopItem do not alter
        // it. For example, 2.5 per unit × 4 gives 10.0.
        this.totalPrice = item.getPrice() * quantity;
        this.imageUrl = item.getImageUrl();
        // This is a local date-time with no zone, and Gson stores it in ISO_LOCAL_DATE_TIME form.
        this.purchaseTime = LocalDateTime.now();
        this.processed = false;
    }
    
    public PendingTransaction(String transactionId, String playerName, String userId, Material material, 
                             Map<Enchantment, Integer> enchantments, String displayName, 
                             int quantity, double totalPrice, String imageUrl, LocalDateTime purchaseTime, boolean processed) {
        this.transactionId = transactionId;
        this.playerName = playerName;
        this.userId = userId;
        this.material = material;
        this.enchantments = enchantments;
        this.displayName = displayName;
        this.quantity = quantity;
        this.totalPrice = totalPrice;
        this.imageUrl = imageUrl;
        this.purchaseTime = purchaseTime;
        this.processed = processed;
    }
    
    public String getTransactionId() { return transactionId; }
    public String getPlayerName() { return playerName; }
    public String getUserId() { return userId; }
    public Material getMaterial() { return material; }
    public Map<Enchantment, Integer> getEnchantments() { return enchantments; }
    public String getDisplayName() { return displayName; }
    public int getQuantity() { return quantity; }
    public double getTotalPrice() { return totalPrice; }
    public String getImageUrl() { return imageUrl; }
    public LocalDateTime getPurchaseTime() { return purchaseTime; }
    public boolean isProcessed() { return processed; }
    
    public void markAsProcessed() {
        this.processed = true;
    }
    
    /**
     * Convertit cette transaction en ShopItem pour la livraison
     */
    public ShopItem toShopItem() {
        // The unit price is recovered as total / quantity, for example 10.0 / 4 = 2.5. The
        // delivery code then sets the stack amount to getQuantity() itself.
        return new ShopItem(material, enchantments, totalPrice / quantity, displayName, 1, imageUrl);
    }
    
    /**
     * Obtient une description lisible de cette transaction
     */
    public String getDescription() {
        // A null or empty display name falls back to the enum constant name. For example, 3 units
        // at 45.0 total give "3x DIAMOND_SWORD (45.00 coins)". The decimal separator follows the
        // default locale.
        String name = displayName != null && !displayName.isEmpty() ? displayName : material.name();
        return quantity + "x " + name + " (" + String.format("%.2f", totalPrice) + " coins)";
    }
    
    /**
     * Crée la configuration Gson pour la sérialisation
     */
    public static Gson createGson() {
        // Each type gets a serializer and deserializer pair. Material is stored by enum name and
        // read back with valueOf, which throws on an unknown name. An Enchantment is stored by its
        // key path only and read back under the minecraft namespace, so getByKey can return null.
        // Complex map key serialization makes the enchantment map's keys go through this adapter
        // instead of through String.valueOf.
        return new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, 
                (JsonSerializer<LocalDateTime>) (src, typeOfSrc, context) -> 
                    context.serialize(src.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)))
            .registerTypeAdapter(LocalDateTime.class, 
                (JsonDeserializer<LocalDateTime>) (json, typeOfT, context) -> 
                    LocalDateTime.parse(json.getAsString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME))
            .registerTypeAdapter(Material.class, 
                (JsonSerializer<Material>) (src, typeOfSrc, context) -> 
                    context.serialize(src.name()))
            .registerTypeAdapter(Material.class, 
                (JsonDeserializer<Material>) (json, typeOfT, context) -> 
                    Material.valueOf(json.getAsString()))
            .registerTypeAdapter(Enchantment.class, 
                (JsonSerializer<Enchantment>) (src, typeOfSrc, context) -> 
                    context.serialize(src.getKey().getKey()))
            .registerTypeAdapter(Enchantment.class, 
                (JsonDeserializer<Enchantment>) (json, typeOfT, context) -> 
                    Enchantment.getByKey(NamespacedKey.minecraft(json.getAsString())))
            .enableComplexMapKeySerialization()
            .setPrettyPrinting()
            .create();
    }
}
