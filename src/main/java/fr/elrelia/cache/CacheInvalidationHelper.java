package fr.elrelia.cache;

import fr.elrelia.api.HttpServerThread;
import fr.elrelia.shop.ShopCategory;

/**
 * Helper class for cache invalidation logic.
 * Centralizes cache invalidation strategies to avoid duplication across the codebase.
 * 
 * <p>Usage:</p>
 * <pre>
 * // After a transaction modifies prices
 * CacheInvalidationHelper helper = new CacheInvalidationHelper(httpServer);
 * helper.invalidateMarketPrices();
 * 
 * // After shop items are modified
 * helper.invalidateShopCategory("WEAPONS");
 * </pre>
 */
public class CacheInvalidationHelper {
    
    private final HttpServerThread httpServer;
    
    /**
     * Creates a new CacheInvalidationHelper.
     * 
     * @param httpServer the HTTP server containing the cache
     */
    public CacheInvalidationHelper(HttpServerThread httpServer) {
        this.httpServer = httpServer;
    }
    
    /**
     * Invalidates market prices cache.
     * Call this after any transaction that affects market prices.
     */
    public void invalidateMarketPrices() {
        // The cache is fetched from the server on every call, so invalidation always reaches
        // whichever cache the server holds at that moment.
        httpServer.getCache().invalidateMarketPrices();
    }
    
    /**
     * Invalidates shop items cache for a specific category.
     * 
     * @param categoryName the category name
     */
    public void invalidateShopCategory(String categoryName) {
        // Unknown category names are ignored and leave every cache untouched. Matching ignores
        // case, so "weapons" finds WEAPONS.
        try {
            ShopCategory category = ShopCategory.valueOf(categoryName.toUpperCase());
            httpServer.getCache().invalidateShopItems(category);
        } catch (IllegalArgumentException e) {
            // Invalid category name, ignore
        }
    }
    
    /**
     * Invalidates all shop items caches.
     */
    public void invalidateAllShop() {
        httpServer.getCache().invalidateAllShopItems();
    }
    
    /**
     * Invalidates market stats cache.
     */
    public void invalidateMarketStats() {
        httpServer.getCache().invalidateMarketStats();
    }
    
    /**
     * Clears all caches in the system.
     */
    public void clearAllCaches() {
        httpServer.getCache().clearAll();
    }
    
    /**
     * Invalidates caches after a transaction.
     * This is a convenience method that invalidates the most commonly affected caches.
     */
    public void invalidateAfterTransaction() {
        // Shop item caches are left alone here. A transaction that also changes shop items needs
        // invalidateShopCategory or invalidateAllShop as well.
        invalidateMarketPrices();
        invalidateMarketStats();
    }
}
