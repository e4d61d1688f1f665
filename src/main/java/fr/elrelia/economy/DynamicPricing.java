package fr.elrelia.economy;

import fr.elrelia.i18n.MessageService;

import java.util.Map;

import org.bukkit.Material;

/**
 * Service for calculating dynamic prices based on supply and demand.
 * 
 * <p>Pricing algorithm considers:
 * <ul>
 *   <li>Current stock levels (higher stock = lower prices)</li>
 *   <li>Recent transaction volume (more purchases = higher prices)</li>
 *   <li>Base prices from market data</li>
 * </ul>
 */
public class DynamicPricing {
    
    private final MarketDatabase database;
    private final MessageService messageService;
    
    // Reference stock level for price calculation
    private static final int TARGET_STOCK = 1000;
    private static final double MIN_MULTIPLIER = 0.5;  // Prices can go down to 50%
    private static final double MAX_MULTIPLIER = 3.0;  // Prices can go up to 300%
    
    public DynamicPricing(MarketDatabase database, MessageService messageService) {
        this.database = database;
        this.messageService = messageService;
    }
    
    /**
     * Calculates the current buy price for a material based on supply and demand.
     * Formula: BasePrice × StockMultiplier × DemandMultiplier
     * 
     * @param material the material to price
     * @return current buy price
     */
    public double getBuyPrice(Material material) {
        // Index 0 holds the base buy price and index 1 the base sell price.
        double[] basePrices = database.getBasePrices(material);
        double basePrice = basePrices[0];
        
        // Get current stock level
        int currentStock = database.getMarketQuantity(material);
        
        // Get recent transaction volume
        Map<String, Integer> recentVolume = database.getRecentVolume(material);
        
        // Calculate stock multiplier (inverse relationship)
        // More stock = lower price, less stock = higher price
        double stockRatio = (double) currentStock / TARGET_STOCK;
        // With TARGET_STOCK 1000, stock 200 gives ratio 0.2 and a multiplier of 2.0 + 0.3 × 2.0 =
        // 2.6. Stock 1500 gives 1.0 - 0.5 × 0.5 = 0.75. A ratio of exactly 2.0 takes the
        // above-target branch and gives 0.5. Empty stock gives 3.0.
        double stockMultiplier;
        
        if (stockRatio < 0.5) {
            // Very low stock: high prices
            stockMultiplier = 2.0 + (0.5 - stockRatio) * 2.0;
        } else if (stockRatio < 1.0) {
            // Below target: slightly elevated prices
            stockMultiplier = 1.0 + (1.0 - stockRatio);
        } else if (stockRatio > 2.0) {
            // Oversupplied: lower prices
            stockMultiplier = 0.5 - (stockRatio - 2.0) * 0.1;
        } else if (stockRatio > 1.0) {
            // Above target: slightly lower prices
            stockMultiplier = 1.0 - (stockRatio - 1.0) * 0.5;
        } else {
            // Perfect stock level: base price
            stockMultiplier = 1.0;
        }
        
        // Calculate demand multiplier based on recent transaction volume
        int recentBuys = recentVolume.get("BUY");
        // Unboxing into int requires the map to hold both "BUY" and "SELL"; a missing key throws
        // NullPointerException.
        int recentSells = recentVolume.get("SELL");
        // The +1 keeps the ratio below 1, so the multiplier stays under 1.1. For example, 3 buys
        // and 1 sell give 3 / 5 = 0.6 and a multiplier of 1.02. No trades give 0.5, which is
        // exactly 1.0.
        double demandRatio = recentBuys + recentSells > 0 ? (double) recentBuys / (recentBuys + recentSells + 1) : 0.5;
        double demandMultiplier = 0.9 + demandRatio * 0.2; // 0.9 to 1.1 range
        
        // Apply multipliers
        double finalMultiplier = stockMultiplier * demandMultiplier;
        
        // Clamp to min/max bounds
        finalMultiplier = Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, finalMultiplier));
        
        // After clamping, the buy price stays between 0.5 and 3.0 times the base. Empty stock (3.0
        // times up to 1.1) is capped at 3.0.
        return basePrice * finalMultiplier;
    }
    
    /**
     * Calculates the current sell price for a material based on supply and demand.
     * Sell price is typically lower than buy price.
     * 
     * @param material the material to price
     * @return current sell price
     */
    public double getSellPrice(Material material) {
        double[] basePrices = database.getBasePrices(material);
        double baseSellPrice = basePrices[1];
        
        // Get current stock level
        int currentStock = database.getMarketQuantity(material);
        
        // Get recent transaction volume
        Map<String, Integer> recentVolume = database.getRecentVolume(material);
        
        // Calculate stock multiplier (inverse relationship)
        // More stock = lower sell price, less stock = higher sell price
        double stockRatio = (double) currentStock / TARGET_STOCK;
        double stockMultiplier;
        
        // The test for above 2.0 must come before the test for above 1.0. For example, stock 3000
        // gives 0.3 - 0.1 = 0.2, which the clamp raises to 0.25 after the supply factor.
        if (stockRatio > 2.0) {
            // Oversupplied: much lower sell prices
            stockMultiplier = 0.3 - (stockRatio - 2.0) * 0.1;
        } else if (stockRatio > 1.0) {
            // Above target: lower sell prices
            stockMultiplier = 0.7 - (stockRatio - 1.0) * 0.4;
        } else if (stockRatio < 0.5) {
            // Very low stock: higher sell prices (high demand)
            stockMultiplier = 1.5 + (0.5 - stockRatio) * 1.0;
        } else if (stockRatio < 1.0) {
            // Below target: slightly elevated sell prices
            stockMultiplier = 0.7 + (1.0 - stockRatio) * 0.8;
        } else {
            // At target: standard sell price
            stockMultiplier = 0.7;
        }
        
        // Calculate supply multiplier based on recent sell volume
        int recentBuys = recentVolume.get("BUY");
        int recentSells = recentVolume.get("SELL");
        // This mirrors the buy side, with more recent sells pushing the factor down. For example,
        // 1 buy and 3 sells give 3 / 5 = 0.6 and 1.1 - 0.12 = 0.98.
        double supplyRatio = recentBuys + recentSells > 0 ? (double) recentSells / (recentBuys + recentSells + 1) : 0.5;
        double supplyMultiplier = 1.1 - supplyRatio * 0.2; // 0.9 to 1.1 range
        
        // Apply multipliers
        double finalMultiplier = stockMultiplier * supplyMultiplier;
        
        // Clamp to min/max bounds
        finalMultiplier = Math.max(MIN_MULTIPLIER * 0.5, Math.min(MAX_MULTIPLIER * 0.6, finalMultiplier));
        
        // Sell bounds are 0.25 to 1.8 times the base sell price, lower at the top than the buy
        // bounds.
        return baseSellPrice * finalMultiplier;
    }
    
    /**
     * Gets the stock status description for a material.
     * 
     * @param material the material to check
     * @return localized stock status string
     */
    public String getStockStatus(Material material) {
        int currentStock = database.getMarketQuantity(material);
        // Stock 500 gives ratio 0.5, which reports as low. These thresholds are separate from the
        // pricing branches.
        double ratio = (double) currentStock / TARGET_STOCK;
        
        // Without a MessageService, the hard-coded colored labels are returned instead of
        // localized text.
        if (ratio < 0.3) {
            return messageService != null ? messageService.getMessage("economy.stock.very_low") : "§c§lTRÈS FAIBLE";
        } else if (ratio < 0.7) {
            return messageService != null ? messageService.getMessage("economy.stock.low") : "§e§lFAIBLE";
        } else if (ratio < 1.3) {
            return messageService != null ? messageService.getMessage("economy.stock.normal") : "§a§lNORMAL";
        } else if (ratio < 2.0) {
            return messageService != null ? messageService.getMessage("economy.stock.high") : "§b§lÉLEVÉ";
        } else {
            return messageService != null ? messageService.getMessage("economy.stock.very_high") : "§d§lTRÈS ÉLEVÉ";
        }
    }
    
    /**
     * Gets a price trend indicator (up/down/stable) based on the current price
     * relative to the base price.
     * 
     * @param material the material to check
     * @param isBuyPrice true for buy price trend, false for sell price trend
     * @return trend indicator (↑, ↓, or →)
     */
    public String getPriceTrend(Material material, boolean isBuyPrice) {
        double currentPrice = isBuyPrice ? getBuyPrice(material) : getSellPrice(material);
        // The base price is read again here rather than reused from inside getBuyPrice or
        // getSellPrice.
        double basePrice = database.getBasePrices(material)[isBuyPrice ? 0 : 1];
        
        // A base price of 0 makes the ratio infinite or NaN. NaN fails every comparison and ends
        // in the strong upward arrow.
        double ratio = currentPrice / basePrice;
        
        if (ratio < 0.8) {
            return "§a↓↓"; // Strong downward trend (good for buyers)
        } else if (ratio < 0.95) {
            return "§a↓";  // Slight downward trend
        } else if (ratio < 1.05) {
            return "§7→";  // Stable
        } else if (ratio < 1.3) {
            return "§c↑";  // Slight upward trend
        } else {
            return "§c↑↑"; // Strong upward trend (bad for buyers)
        }
    }
}
