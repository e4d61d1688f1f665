package fr.elrelia.cache;

import fr.elrelia.economy.DynamicPricing;
import fr.elrelia.shop.ShopCategory;
import fr.elrelia.shop.ShopItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

/**
 * Cache manager for shop and economy data.
 * Provides in-memory caching for frequently accessed data like market prices,
 * shop items, and market statistics.
 * 
 * <p>Cache TTLs:</p>
 * <ul>
 *   <li>Market prices: 5 minutes by default</li>
 *   <li>Shop items: 30 minutes by default</li>
 *   <li>Market statistics: 10 minutes by default</li>
 * </ul>
 * 
 * <p>Usage:</p>
 * <pre>
 * ShopAndEconomyCache cache = new ShopAndEconomyCache(plugin, dynamicPricing);
 * Map<Material, PriceData> prices = cache.getMarketPrices();
 * </pre>
 */
public class ShopAndEconomyCache {
    
    // Default TTL values (in milliseconds)
    private static final long MARKET_PRICES_TTL = TimeUnit.MINUTES.toMillis(5);
    private static final long SHOP_ITEMS_TTL = TimeUnit.MINUTES.toMillis(30);
    private static final long MARKET_STATS_TTL = TimeUnit.MINUTES.toMillis(10);
    
    private final Plugin plugin;
    private final DynamicPricing dynamicPricing;
    
    // Cache managers
    private final CacheManager<String, Map<Material, PriceData>> marketPricesCache;
    /**
     * Keyed by category, so each category is loaded and invalidated on its own.
     */
    private final CacheManager<ShopCategory, List<ShopItem>> shopItemsCache;
    private final CacheManager<String, String> marketStatsCache;
    
    // Cache keys
    private static final String MARKET_PRICES_KEY = "MARKET_PRICES";
    private static final String MARKET_STATS_KEY = "MARKET_STATS";
    
    /**
     * Creates a new ShopAndEconomyCache with default TTLs.
     * 
     * @param plugin the plugin instance for logging
     * @param dynamicPricing the dynamic pricing service for fetching prices
     */
    public ShopAndEconomyCache(Plugin plugin, DynamicPricing dynamicPricing) {
        this.plugin = plugin;
        this.dynamicPricing = dynamicPricing;
        
        this.marketPricesCache = new CacheManager<>(MARKET_PRICES_TTL);
        this.shopItemsCache = new CacheManager<>(SHOP_ITEMS_TTL);
        this.marketStatsCache = new CacheManager<>(MARKET_STATS_TTL);
        
        // Dividing by 1000 logs seconds: 300s, 1800s and 600s.
        plugin.getLogger().info("ShopAndEconomyCache initialized with TTLs: " +
            "Prices=" + (MARKET_PRICES_TTL / 1000) + "s, " +
            "ShopItems=" + (SHOP_ITEMS_TTL / 1000) + "s, " +
            "Stats=" + (MARKET_STATS_TTL / 1000) + "s");
    }
    
    /**
     * Gets market prices from cache or loads them from dynamic pricing.
     * 
     * @return map of materials to their current prices (buy and sell)
     */
    public Map<Material, PriceData> getMarketPrices() {
        // The whole price table is a single cache entry, so any invalidation or expiry forces a
        // full recomputation.
        Map<Material, PriceData> cachedPrices = marketPricesCache.get(MARKET_PRICES_KEY);
        
        if (cachedPrices != null) {
            plugin.getLogger().fine("Market prices cache hit");
            return cachedPrices;
        }
        
        // A miss is expensive. getBuyPrice and getSellPrice each query base prices, stock and
        // recent volume, so every item material costs six database lookups. Nothing here
        // serializes callers, so concurrent misses each do this work.
        plugin.getLogger().fine("Market prices cache miss - computing prices");
        Map<Material, PriceData> prices = new HashMap<>();
        
        // Compute prices for all materials
        for (Material material : Material.values()) {
            // Only materials that exist as items get a price. Materials with no item form are
            // absent from the map, so looking them up returns null.
            if (material.isItem()) {
                double buyPrice = dynamicPricing.getBuyPrice(material);
                double sellPrice = dynamicPricing.getSellPrice(material);
                prices.put(material, new PriceData(buyPrice, sellPrice));
            }
        }
        
        marketPricesCache.put(MARKET_PRICES_KEY, prices);
        return prices;
    }
    
    /**
     * Gets shop items for a specific category from cache or loads from supplier.
     * 
     * @param category the shop category
     * @param loader supplier to load items if not cached
     * @return list of shop items in the category
     */
    public List<ShopItem> getShopItems(ShopCategory category, Supplier<List<ShopItem>> loader) {
        List<ShopItem> cached = shopItemsCache.get(category);
        
        if (cached != null) {
            plugin.getLogger().fine("Shop items cache hit for category: " + category.name());
            return cached;
        }
        
        plugin.getLogger().fine("Shop items cache miss for category: " + category.name() + " - loading from supplier");
        // The loader runs only on a miss and is never called on a hit.
        List<ShopItem> items = loader.get();
        shopItemsCache.put(category, items);
        
        return items;
    }
    
    /**
     * Caches market statistics as JSON string.
     * 
     * @param statsJson JSON string of market statistics
     */
    public void cacheMarketStats(String statsJson) {
        // Stats have no loader. After expiry or invalidation, getMarketStats returns null until a
        // fresh JSON string is stored here.
        marketStatsCache.put(MARKET_STATS_KEY, statsJson);
    }
    
    /**
     * Gets cached market statistics.
     * 
     * @return JSON string of market statistics, or null if not cached
     */
    public String getMarketStats() {
        return marketStatsCache.get(MARKET_STATS_KEY);
    }
    
    /**
     * Invalidates market prices cache.
     * Call this after transactions that affect market prices.
     */
    public void invalidateMarketPrices() {
        plugin.getLogger().info("Invalidating market prices cache");
        marketPricesCache.remove(MARKET_PRICES_KEY);
    }
    
    /**
     * Invalidates shop items cache for a specific category.
     * 
     * @param category the category to invalidate
     */
    public void invalidateShopItems(ShopCategory category) {
        // A null category throws NullPointerException at category.name() before anything is
        // removed.
        plugin.getLogger().info("Invalidating shop items cache for category: " + category.name());
        shopItemsCache.remove(category);
    }
    
    /**
     * Invalidates all shop items caches.
     */
    public void invalidateAllShopItems() {
        plugin.getLogger().info("Invalidating all shop items cache");
        shopItemsCache.clear();
    }
    
    /**
     * Invalidates market statistics cache.
     * Call this after transactions that affect market stats.
     */
    public void invalidateMarketStats() {
        plugin.getLogger().info("Invalidating market stats cache");
        marketStatsCache.remove(MARKET_STATS_KEY);
    }
    
    /**
     * Clears all caches.
     */
    public void clearAll() {
        plugin.getLogger().info("Clearing all caches");
        // Afterwards, price reads recompute the full table, shop reads go back to their loaders,
        // and stats read as null.
        marketPricesCache.clear();
        shopItemsCache.clear();
        marketStatsCache.clear();
    }
    
    /**
     * Gets statistics about cache usage.
     * 
     * @return CacheStatistics object with cache metrics
     */
    public CacheStatistics getStatistics() {
        // These are entry counts. Prices and stats use one fixed key each, so their counts are
        // only 0 or 1; the shop count is the number of cached categories.
        return new CacheStatistics(
            marketPricesCache.size(),
            shopItemsCache.size(),
            marketStatsCache.size()
        );
    }
    
    /**
     * Data class representing buy and sell prices for a material.
     */
    public static class PriceData {
        /**
         * Both values already include the stock and demand multipliers; they are not base prices.
         */
        public final double buyPrice;
        public final double sellPrice;
        
        public PriceData(double buyPrice, double sellPrice) {
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
        }
    }
    
    /**
     * Statistics about cache usage.
     */
    public static class CacheStatistics {
        public final int marketPricesCacheSize;
        public final int shopItemsCacheSize;
        public final int marketStatsCacheSize;
        
        public CacheStatistics(int marketPricesCacheSize, int shopItemsCacheSize, int marketStatsCacheSize) {
            this.marketPricesCacheSize = marketPricesCacheSize;
            this.shopItemsCacheSize = shopItemsCacheSize;
            this.marketStatsCacheSize = marketStatsCacheSize;
        }
    }
}
