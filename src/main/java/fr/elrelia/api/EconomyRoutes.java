/*
 * Registers the market, transaction, shop, web purchase, custom resource and economy setting
 * routes. Market, transaction and shop reads are public (false as the third argument of route),
 * while resources and economy settings pass true. Reads go through the shared cache from
 * server.getCache(), and changes to resources or purchases invalidate it through
 * CacheInvalidationHelper. Player-specific routes resolve their player with server.ownPlayer, and
 * purchase makes its balance check, withdrawal, pending delivery record and market record inside
 * one server.sync task.
 */
package fr.elrelia.api;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.cache.CacheInvalidationHelper;
import fr.elrelia.cache.ShopAndEconomyCache;
import fr.elrelia.shop.OfflineBalanceManager;
import fr.elrelia.shop.OfflineTransactionManager;
import fr.elrelia.shop.PendingTransaction;
import fr.elrelia.shop.ShopCategory;
import fr.elrelia.shop.ShopItem;
import fr.elrelia.shop.ShopMenuManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes du dashboard : marché, transactions, catalogue du shop, achats du shop web,
 * ressources personnalisées et réglages de l'économie
 */
class EconomyRoutes {

    private final HttpServerThread server;
    private final ElreLiaPlugin plugin;

    EconomyRoutes(HttpServerThread server) {
        this.server = server;
        this.plugin = server.plugin();
    }

    void register() {
        server.route("GET", "/api/market/prices", false, request -> {
            JSONObject prices = new JSONObject();
            for (Map.Entry<Material, ShopAndEconomyCache.PriceData> price : server.getCache().getMarketPrices().entrySet()) {
                // Prices come from the cache, keyed by the Material enum name with buy and sell
                // prices.
                prices.put(price.getKey().name(), new JSONObject().put("buyPrice", price.getValue().buyPrice)
                    .put("sellPrice", price.getValue().sellPrice));
            }
            return HttpServerThread.ok().put("prices", prices);
        });
        server.route("GET", "/api/market/stats", false, request -> {
            // The stats are cached as JSON text. On a miss they are rebuilt from the market
            // database and dynamic pricing, with chat colour codes stripped, and stored back; both
            // paths parse the text into the response array.
            String stats = server.getCache().getMarketStats();
            if (stats == null) {
                JSONArray materials = new JSONArray();
                for (Material material : server.marketDatabase.getMarketMaterials()) {
                    materials.put(new JSONObject().put("material", material.name())
                        .put("stock", server.marketDatabase.getMarketQuantity(material))
                        .put("stockStatus", ChatColor.stripColor(server.dynamicPricing.getStockStatus(material)))
                        .put("buyPrice", server.dynamicPricing.getBuyPrice(material))
                        .put("sellPrice", server.dynamicPricing.getSellPrice(material))
                        .put("buyTrend", ChatColor.stripColor(server.dynamicPricing.getPriceTrend(material, true)))
                        .put("sellTrend", ChatColor.stripColor(server.dynamicPricing.getPriceTrend(material, false))));
                }
                stats = materials.toString();
                server.getCache().cacheMarketStats(stats);
            }
            return HttpServerThread.ok().put("materials", new JSONArray(stats));
        });
        server.route("GET", "/api/market/transactions", false, request -> {
            String player = server.ownPlayer(request, request.query("player"));
            // limit defaults to 20 within 1 to 100, and offset defaults to 0 with no upper bound
            // below Integer.MAX_VALUE.
            int limit = request.intQuery("limit", 20, 1, 100);
            int offset = request.intQuery("offset", 0, 0, Integer.MAX_VALUE);
            // The name is turned into a UUID on the server thread, and history and count are both
            // looked up by that UUID.
            String uuid = server.sync(() -> Bukkit.getOfflinePlayer(player).getUniqueId().toString());
            return HttpServerThread.ok().put("player", player)
                .put("transactions", new JSONArray(server.marketDatabase.getTransactionHistory(uuid, limit, offset)))
                .put("total", server.marketDatabase.getTransactionCount(uuid));
        });

        server.route("GET", "/api/shop/items", false, request -> {
            HttpServerThread.require(server.weeklyShopManager, "The shop is disabled (features.shop.enabled)");
            JSONObject categories = new JSONObject();
            // Without a category query every ShopCategory is listed. With one, only that category
            // is listed, and an unknown name gives 400.
            for (ShopCategory category : request.query("category") == null ? ShopCategory.values() : new ShopCategory[] {category(request.query("category"))}) {
                JSONArray items = new JSONArray();
                List<ShopItem> list = items(category);
                for (int index = 0; index < list.size(); index++) {
                    // index is the item's position in items(category), the same list purchase
                    // indexes, so a listed index can be sent back to buy that item.
                    items.put(item(list.get(index)).put("index", index));
                }
                categories.put(category.name(), items);
            }
            return HttpServerThread.ok().put("categories", categories);
        });
        server.route("POST", "/api/shop/purchase", false, this::purchase);
        server.route("GET", "/api/shop/pending", false, request -> {
            OfflineTransactionManager transactions = HttpServerThread.require(plugin.getOfflineTransactionManager(), "The economy is not available");
            // An admin with no player query gets every pending transaction. Everyone else gets the
            // count and value for the player that ownPlayer resolves.
            if (request.isAdmin() && request.query("player") == null) {
                JSONArray all = new JSONArray();
                for (PendingTransaction pending : transactions.getAllPendingTransactions()) {
                    all.put(new JSONObject().put("transactionId", pending.getTransactionId()).put("player", pending.getPlayerName())
                        .put("description", pending.getDescription()).put("totalPrice", pending.getTotalPrice())
                        .put("purchaseTime", pending.getPurchaseTime().toString()).put("processed", pending.isProcessed()));
                }
                return HttpServerThread.ok().put("transactions", all);
            }
            String player = server.ownPlayer(request, request.query("player"));
            return HttpServerThread.ok().put("player", player).put("pendingValue", transactions.getPendingTransactionsValue(player))
                .put("pendingCount", transactions.getPendingTransactionsCount(player));
        });

        server.route("GET", "/api/shop/resources", true, request ->
            HttpServerThread.ok().put("resources", new JSONArray(server.shopResourcesManager.listResources())));
        server.route("POST", "/api/shop/resources", true, request -> {
            // The material name is upper-cased with Locale.ROOT, and it must be an item. quantity
            // defaults to 1 and must be 1 to 64, and displayName defaults to the material name.
            Material material = Material.getMaterial(request.required("material").toUpperCase(Locale.ROOT));
            int quantity = request.body().optInt("quantity", 1);
            if (material == null || !material.isItem() || quantity < 1 || quantity > 64) {
                throw new ApiException(400, "A material (an item) and a quantity from 1 to 64 are needed");
            }
            int id = server.shopResourcesManager.addResource(material, request.body().optString("displayName", material.name()), quantity);
            // The RESOURCES shop category is invalidated so the next listing reloads and includes
            // the new resource.
            new CacheInvalidationHelper(server).invalidateShopCategory("RESOURCES");
            return HttpServerThread.ok().put("status", 201).put("id", id);
        });
        server.route("DELETE", "/api/shop/resources/{id}", true, request -> {
            // The id must be at least 1. A false removal throws 404 before the cache invalidation,
            // so invalidation only follows a real removal.
            AccountRoutes.found(server.shopResourcesManager.removeResource(request.intPath("id", 1, Integer.MAX_VALUE)), "Resource");
            new CacheInvalidationHelper(server).invalidateShopCategory("RESOURCES");
            return HttpServerThread.ok();
        });

        server.route("GET", "/api/economy/config", true, request ->
            HttpServerThread.ok().put("currencySymbol", plugin.getEconomyConfiguration().getCurrencySymbol()));
        server.route("PUT", "/api/economy/config", true, request -> {
            String symbol = request.required("currencySymbol");
            server.sync(() -> {
                plugin.getEconomyConfiguration().setCurrencySymbol(symbol);
                return null;
            });
            return HttpServerThread.ok().put("currencySymbol", symbol);
        });
    }

    /**
     * Matching is case-insensitive through Locale.ROOT upper-casing, so "blocks" and "BLOCKS" give
     * the same constant. An unknown name gives 400.
     */
    private static ShopCategory category(String name) throws ApiException {
        try {
            return ShopCategory.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ApiException(400, "Unknown category: " + name);
        }
    }

    private List<ShopItem> items(ShopCategory category) {
        // The weekly shop supplier is handed to the cache as the loader for the category's items,
        // and the dynamic pricing step is then applied to the result.
        return ShopMenuManager.withDynamicPrices(server.getCache().getShopItems(category, () -> server.weeklyShopManager.getItems(category)),
            server.dynamicPricing, server.messageService);
    }

    private static JSONObject item(ShopItem item) {
        JSONObject enchantments = new JSONObject();
        // Enchantments are keyed by the key part of their namespaced key, without the namespace,
        // for example "sharpness" with its level.
        item.getEnchantments().forEach((enchantment, level) -> enchantments.put(enchantment.getKey().getKey(), level));
        return new JSONObject().put("material", item.getMaterial().name()).put("displayName", item.getDisplayName())
            .put("price", item.getPrice()).put("quantity", item.getQuantity()).put("imageUrl", item.getImageUrl())
            .put("enchantments", enchantments);
    }

    /**
     * Achat sur le shop web pour le joueur lié : payé tout de suite, livré à sa connexion ou par /shopcollect.
     * quantity : combien de cet article (un lot de ressources compte pour son nombre d'objets)
     */
    private JSONObject purchase(ApiRequest request) throws Exception {
        HttpServerThread.require(server.weeklyShopManager, "The shop is disabled (features.shop.enabled)");
        OfflineBalanceManager balances = HttpServerThread.require(plugin.getOfflineBalanceManager(), "The economy is not available");
        OfflineTransactionManager transactions = HttpServerThread.require(plugin.getOfflineTransactionManager(), "The economy is not available");
        // The player comes from the optional body field, resolved through ownPlayer like the other
        // player routes.
        String player = server.ownPlayer(request, request.body().optString("player", null));
        List<ShopItem> items = items(category(request.required("category")));
        int index = request.body().optInt("index", -1);
        int quantity = request.body().optInt("quantity", 1);
        // index must fall inside the category's current list, and quantity counts lots from 1 to
        // 64.
        if (index < 0 || index >= items.size() || quantity < 1 || quantity > 64) {
            throw new ApiException(400, "index must name an item of the category and quantity be from 1 to 64");
        }
        ShopItem item = items.get(index);
        // A lot of several objects is split into unit items: unit price is the lot price divided
        // by its size, and a trailing " (xN)" is removed from the name. For example "Oak Log
        // (x16)" at 32.0 becomes "Oak Log" at 2.0, and buying 3 lots costs 96.0 and queues 48
        // objects.
        int bundle = Math.max(1, item.getQuantity());
        ShopItem unit = new ShopItem(item.getMaterial(), item.getEnchantments(), item.getPrice() / bundle,
            item.getDisplayName().replaceAll("\\s*\\(x\\d+\\)\\s*$", ""), 1, item.getImageUrl());
        double total = item.getPrice() * quantity;
        // The balance check, withdrawal, pending record, possible refund, market record and cache
        // invalidation all run in this one server-thread task.
        return server.sync(() -> {
            double balance = balances.getPlayerBalance(player);
            // A low balance or a refused withdrawal gives 400 showing both amounts with two
            // decimals, formatted with Locale.ROOT.
            if (balance < total || !balances.withdrawPlayer(player, total)) {
                throw new ApiException(400, String.format(Locale.ROOT, "Not enough money: %.2f needed, %.2f available", total, balance));
            }
            // The pending record gets the caller's user id as text (0 for the token admin, -1
            // without one) and the balance before withdrawal. If it fails, the total is deposited
            // back before the 500.
            if (!transactions.addPendingTransaction(player, String.valueOf(request.userId()), unit, quantity * bundle, balance)) {
                server.economy.depositPlayer(Bukkit.getOfflinePlayer(player), total);
                throw new ApiException(500, "The purchase could not be recorded; it was refunded");
            }
            OfflinePlayer buyer = Bukkit.getOfflinePlayer(player);
            // The market history records a BUY of all objects at the unit price together with the
            // full total.
            server.marketDatabase.recordTransaction(buyer.getUniqueId().toString(), player, item.getMaterial(),
                quantity * bundle, "BUY", unit.getPrice(), total);
            new CacheInvalidationHelper(server).invalidateAfterTransaction();
            // The balance is read again after the withdrawal, so the response shows what remains.
            return HttpServerThread.ok().put("status", 201).put("player", player).put("totalPrice", total)
                .put("balance", balances.getPlayerBalance(player));
        });
    }
}
