/*
 * Drives the shop menus as a player would, by clicking slot numbers, then checks the result three
 * ways: items counted in the inventory, the balance from the economy provider, and rows of
 * market.db. One test buys one item or a stack, sells one or all with prices that fall as stock
 * grows, and has a bundle refused for lack of room. The other checks that item lore uses the
 * configured language.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import net.milkbowl.vault.economy.Economy;

/** Jobs 6 and 7: the weekly shop (one or the bundle, paid from the balance, recorded) and the sell menu with dynamic prices. */
class ShopTest {

    private static double balance(String player) {
        return Bukkit.getServer().getServicesManager().getRegistration(Economy.class).getProvider()
            .getBalance(Bukkit.getOfflinePlayer(player));
    }

    /**
     * Sums the amounts of one material over every slot of the online player's inventory; empty
     * slots are null and add nothing.
     */
    private static int count(String player, Material material) {
        int count = 0;
        for (ItemStack item : Bukkit.getPlayerExact(player).getInventory().getContents()) {
            count += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return count;
    }

    @Test
    void buyOneOrTheBundleAndSellOneOrAll() throws Exception {
        try (TestServer server = TestServer.start(Map.of())) {
            // A 64-pearl resource is added through the API for the bundle case at the end of the
            // test.
            server.api("POST", "/api/shop/resources", server.admin(), "{\"material\":\"ENDER_PEARL\",\"quantity\":64}");
            server.run("join Ann");
            server.run("eco set Ann 1000");
            server.run("Ann /menu");
            // Slots 10 then 15 reach the resource page, whose slot 0 holds torches: a left click
            // buys one and a right click buys 64, for 65 in all.
            server.run("Ann click 10");
            server.run("Ann click 15");
            server.run("Ann click 0");
            assertEquals(1, count("Ann", Material.TORCH));
            server.run("Ann click 0 right");
            assertEquals(65, count("Ann", Material.TORCH));
            double spent = 1000 - balance("Ann");
            assertTrue(spent > 60 && spent < 80, "1 + 64 torches at about 1 each: " + spent);
            // Each purchase, single or stack, records one BUY row, so two rows here.
            assertEquals(2, server.query("market.db", "SELECT * FROM transactions WHERE transaction_type = 'BUY'").size());

            server.run("Ann close");
            server.run("Ann give DIRT 20");
            server.run("Ann /menu");
            // Slot 12 opens the sell menu, where slot 0 sells one dirt on a left click and all the
            // rest on a right click.
            server.run("Ann click 12");
            double before = balance("Ann");
            server.run("Ann click 0");
            double firstPrice = balance("Ann") - before;
            assertEquals(19, count("Ann", Material.DIRT));
            server.run("Ann click 0 right");
            assertEquals(0, count("Ann", Material.DIRT));
            double allPrice = balance("Ann") - before - firstPrice;
            // Selling the 19 left at once must pay less than 19 times the first unit price, since
            // each unit sold adds stock and lowers the price.
            assertTrue(firstPrice > 0 && allPrice < 19 * firstPrice, "prices fall as the stock grows: " + firstPrice + " then " + allPrice);
            // The market stock reads 1020 after the 20 dirt sold, so it stood at 1000 before.
            assertEquals(1020, ((Number) server.query("market.db", "SELECT quantity FROM market_inventory WHERE material = 'DIRT'").get(0).get("quantity")).intValue());

            // a bundle of four stacks with one free slot left is refused, and not paid
            server.run("Ann close");
            // 33 stacks of emeralds plus the 65 torches in two slots fill 35 of the 36 storage
            // slots, because all the dirt was sold.
            server.run("Ann give EMERALD " + 33 * 64);
            server.run("eco set Ann 10000");
            server.run("Ann /menu");
            server.run("Ann click 10");
            server.run("Ann click 15");
            Inventory resources = Bukkit.getPlayerExact("Ann").getOpenInventory().getTopInventory();
            int pearls = 0;
            // The resource slot is found by its display name instead of a fixed index, skipping
            // empty slots from slot 0.
            while (resources.getItem(pearls) == null || !resources.getItem(pearls).getItemMeta().getDisplayName().contains("ENDER_PEARL (x64)")) {
                pearls++;
            }
            before = balance("Ann");
            server.run("Ann click " + pearls + " right");
            assertEquals(0, count("Ann", Material.ENDER_PEARL));
            // An unchanged balance shows the refused bundle was not charged.
            assertEquals(before, balance("Ann"), 0.001);
        }
    }

    @Test
    void repricedItemsSpeakTheConfiguredLanguage() throws Exception {
        try (TestServer server = TestServer.start(Map.of("language.plugin", "fr"))) {
            server.run("join Ann");
            server.run("Ann /menu");
            server.run("Ann click 10");
            server.run("Ann click 15");
            // The lore list is turned into one string so a single contains can check it.
            String lore = String.valueOf(Bukkit.getPlayerExact("Ann").getOpenInventory().getTopInventory().getItem(0).getItemMeta().getLore());
            assertTrue(lore.contains("Achat rapide"), lore);
        }
    }
}
