/*
 * Tests the market, shop catalogue, web purchases and economy settings on one TestServer where a
 * player with a balance of 5000 is online and linked to a web account. The helpers read state
 * straight from the server: the registered Vault Economy provider for balances, the player's
 * inventory for item counts, and the shop API for a material's catalogue index. Purchases made
 * through the API while the buyer is offline wait as pending and are delivered when the buyer
 * joins or runs /shopcollect. One test restarts the server to show that pending purchases are
 * kept.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.milkbowl.vault.economy.Economy;

/** Jobs 8 and 25: market, transactions, shop catalogue, web shop purchases and their delivery, resources, economy settings. */
class EconomyApiTest {

    private static TestServer server;
    /**
     * Authorization header of the linked web user. After the restart it is replaced with a Bearer
     * token obtained by password login.
     */
    private static String ann;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(Map.of());
        server.run("join Ann");
        server.run("eco set Ann 5000");
        ann = server.linkedUser("ann", "Ann");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static double balance(String player) {
        // Asks whichever Economy provider is registered with the services manager, through the
        // offline player, so the balance can be read while the player is logged out.
        return Bukkit.getServer().getServicesManager().getRegistration(Economy.class).getProvider().getBalance(Bukkit.getOfflinePlayer(player));
    }

    private static int count(String player, Material material) {
        int count = 0;
        for (ItemStack item : Bukkit.getPlayerExact(player).getInventory().getContents()) {
            // Empty slots are null in getContents, hence the null check. The amounts of all
            // matching stacks are added together.
            count += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return count;
    }

    /**
     * Returns the item's "index" field, which the purchase route expects, or -1 when the material
     * is not listed.
     */
    private static int indexOf(String category, Material material) throws Exception {
        JSONArray items = server.api("GET", "/api/shop/items?category=" + category, ann, null).json()
            .getJSONObject("categories").getJSONArray(category.toUpperCase());
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("material").equals(material.name())) {
                return items.getJSONObject(i).getInt("index");
            }
        }
        return -1;
    }

    @Test
    void marketPricesStatsAndTransactions() throws Exception {
        server.run("join Dee");
        String dee = server.linkedUser("dee", "Dee");
        server.run("Dee give DIRT 5");
        server.run("Dee /menu");
        // Opening /menu and clicking slot 12, then slot 0 with a right click, sells dirt in game.
        // That sale is the single SELL transaction checked below.
        server.run("Dee click 12");
        server.run("Dee click 0 right");
        JSONObject dirt = server.api("GET", "/api/market/prices", dee, null).json().getJSONObject("prices").getJSONObject("DIRT");
        assertTrue(dirt.getDouble("sellPrice") > 0 && dirt.getDouble("buyPrice") > dirt.getDouble("sellPrice"));
        JSONArray stats = server.api("GET", "/api/market/stats", dee, null).json().getJSONArray("materials");
        boolean dirtStock = false;
        for (int i = 0; i < stats.length(); i++) {
            // Every material entry is scanned, so the order of the stats list does not matter.
            // Only a DIRT entry with a stock of exactly 1005 passes.
            dirtStock |= stats.getJSONObject(i).getString("material").equals("DIRT") && stats.getJSONObject(i).getInt("stock") == 1005;
        }
        assertTrue(dirtStock, stats.toString());

        JSONObject history = server.api("GET", "/api/market/transactions?limit=5", dee, null).json();
        assertEquals("SELL", history.getJSONArray("transactions").getJSONObject(0).getString("transaction_type"));
        assertEquals(1, history.getInt("total"));
        // A non-numeric limit gives 400. A regular user asking for another player's history gets
        // 403, while an admin may read it.
        assertEquals(400, server.api("GET", "/api/market/transactions?limit=abc", dee, null).status());
        assertEquals(403, server.api("GET", "/api/market/transactions?player=Bob", dee, null).status());
        assertEquals(1, server.api("GET", "/api/market/transactions?player=Dee", server.admin(), null).json().getInt("total"));
    }

    @Test
    void catalogueAndCustomResources() throws Exception {
        JSONObject all = server.api("GET", "/api/shop/items", ann, null).json().getJSONObject("categories");
        // The full catalogue has five categories, and the first TOOLS item carries enchantments.
        assertEquals(5, all.length());
        assertTrue(all.getJSONArray("TOOLS").getJSONObject(0).getJSONObject("enchantments").length() > 0);
        assertEquals(400, server.api("GET", "/api/shop/items?category=food", ann, null).status());

        assertEquals(400, server.api("POST", "/api/shop/resources", server.admin(), "{\"material\":\"NOPE\"}").status());
        // Loading the resources category first caches it, so the check after the add shows that
        // adding a resource refreshes the cached category.
        server.api("GET", "/api/shop/items?category=resources", ann, null);
        int id = server.api("POST", "/api/shop/resources", server.admin(), "{\"material\":\"SAND\",\"displayName\":\"Sable\",\"quantity\":32}").json().getInt("id");
        assertTrue(indexOf("resources", Material.SAND) >= 0, "the cached category is refreshed");
        assertEquals(1, server.api("GET", "/api/shop/resources", server.admin(), null).json().getJSONArray("resources").length());
        assertEquals(200, server.api("DELETE", "/api/shop/resources/" + id, server.admin(), null).status());
        assertEquals(-1, indexOf("resources", Material.SAND));
    }

    @Test
    void webShopPurchaseIsDeliveredOnJoinAndKeptAcrossRestarts() throws Exception {
        server.run("quit Ann");
        // The buyer is offline here, so the purchase cannot be handed over at once and stays
        // pending.
        int torches = indexOf("resources", Material.TORCH);
        double before = balance("Ann");
        JSONObject bought = server.api("POST", "/api/shop/purchase", ann,
            new JSONObject().put("category", "RESOURCES").put("index", torches).put("quantity", 1).toString()).json();
        // The balance drops by exactly totalPrice, compared with a 0.001 tolerance because the
        // values are doubles.
        assertEquals(before - bought.getDouble("totalPrice"), balance("Ann"), 0.001);
        // the purchase took from the stock: the web catalogue follows the in-game price
        server.run("join Eve");
        server.run("Eve /menu");
        server.run("Eve click 10");
        server.run("Eve click 15");
        // A second player opens the in-game shop at the same category, and the lore of the item at
        // the same index is read.
        String inGame = String.valueOf(Bukkit.getPlayerExact("Eve").getOpenInventory().getTopInventory().getItem(torches).getItemMeta().getLore());
        double web = server.api("GET", "/api/shop/items?category=resources", ann, null).json().getJSONObject("categories")
            .getJSONArray("RESOURCES").getJSONObject(torches).getDouble("price");
        // The web price, formatted with two decimals, must appear in the in-game lore, which shows
        // that both read the same stock-driven price.
        assertTrue(inGame.contains("x64 for §a" + String.format("%.2f", web)), web + " on the web, in game: " + inGame);
        assertEquals(1, server.api("GET", "/api/shop/pending", ann, null).json().getInt("pendingCount"));
        // Index 999 is outside the category, so the purchase is rejected with 400.
        assertEquals(400, server.api("POST", "/api/shop/purchase", ann, "{\"category\":\"RESOURCES\",\"index\":999}").status());

        int mark = server.mark();
        server.run("join Ann");
        server.waitFor(mark, "\\[to Ann\\] .*WebShop delivery");
        // A purchase of quantity 1 delivers 64 torches, one full stack, matching the "x64" in the
        // lore.
        assertEquals(64, count("Ann", Material.TORCH));
        assertEquals(0, server.api("GET", "/api/shop/pending", ann, null).json().getInt("pendingCount"));

        // an enchanted purchase still pending survives a restart, then /shopcollect delivers it
        server.run("quit Ann");
        server.api("POST", "/api/shop/purchase", ann, "{\"category\":\"TOOLS\",\"index\":0,\"quantity\":1}");
        JSONArray all = server.api("GET", "/api/shop/pending", server.admin(), null).json().getJSONArray("transactions");
        // The admin view lists the pending transactions of every player. Exactly one unprocessed
        // entry must belong to this buyer.
        assertEquals(1, all.toList().stream().filter(t -> t.toString().contains("player=Ann") && t.toString().contains("processed=false")).count(), all.toString());
        server.close();
        server = TestServer.restart(server);
        // The token held before the restart is replaced by logging in with the linked web user's
        // password.
        ann = "Bearer " + server.api("POST", "/api/auth/login", null, "{\"username\":\"ann\",\"password\":\"secret-ann\"}").json().getString("token");
        assertEquals(1, server.api("GET", "/api/shop/pending", ann, null).json().getInt("pendingCount"));
        mark = server.mark();
        server.run("join Ann");
        server.waitFor(mark, "WebShop delivery");
        ItemStack tool = Bukkit.getPlayerExact("Ann").getInventory().getItem(0);
        assertTrue(tool != null && !tool.getEnchantments().isEmpty(), "the enchanted tool, kept across the restart");
        // The purchase was already delivered on join, so /shopcollect finds nothing left.
        assertTrue(server.run("Ann /shopcollect").contains("You have no pending purchase"));
    }

    @Test
    void aPurchaseLargerThanTheRoomLeftWaits() throws Exception {
        server.run("join Fay");
        String fay = server.linkedUser("fay", "Fay");
        server.run("eco set Fay 5000");
        // 2240 emeralds are 35 stacks of 64. That fills 35 of the 36 main inventory slots and
        // leaves one free slot for a purchase of two stacks.
        server.run("Fay give EMERALD 2240");
        server.run("quit Fay");
        server.api("POST", "/api/shop/purchase", fay, new JSONObject().put("category", "RESOURCES")
            .put("index", indexOf("resources", Material.TORCH)).put("quantity", 2).toString());
        server.run("join Fay");
        server.run("Fay /shopcollect");
        // one free slot for two stacks: nothing given, the purchase still waits
        assertEquals(0, count("Fay", Material.TORCH));
        // The pending count of 1 shows that the whole purchase was kept, not split between the
        // free slot and the queue.
        assertEquals(1, server.api("GET", "/api/shop/pending", fay, null).json().getInt("pendingCount"));
    }

    @Test
    void economySettings() throws Exception {
        // A new currency symbol is both served back by the API and saved to config.yml.
        assertEquals(200, server.api("PUT", "/api/economy/config", server.admin(), "{\"currencySymbol\":\"€\"}").status());
        assertEquals("€", server.api("GET", "/api/economy/config", server.admin(), null).json().getString("currencySymbol"));
        assertEquals("€", YamlConfiguration.loadConfiguration(server.folder.resolve("plugins/ElreLia/config.yml").toFile()).getString("economy.currency-symbol"));
    }
}
