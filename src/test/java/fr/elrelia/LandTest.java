/*
 * Covers lands end to end on one shared server. An op Admin creates lands by clicking corners, and
 * Bob and Carl hold 5000 each to buy them. createLand runs the three-click creation and parses the
 * new ID from the last reply. The tests then buy from the sign, check protection, gift, cancel,
 * delete and read counts back from the menus. Lands and balances carry over between tests, so
 * counts are read from the server rather than assumed.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: land creation, purchase from the sign, protection, gifts, the commands and the land menus. */
class LandTest {

    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(Map.of());
        server.run("whitelist add Admin");
        server.run("join Admin op");
        for (String player : new String[] {"Bob", "Carl"}) {
            server.run("whitelist add " + player);
            server.run("join " + player);
            server.run("eco give " + player + " 5000");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static Inventory open(String player) {
        return Bukkit.getPlayerExact(player).getOpenInventory().getTopInventory();
    }

    /** A 5x5 land for sale by three clicks (the creation ignores clicks closer than 300 ms). */
    private static int createLand(int x, int z) throws Exception {
        server.run("Admin /land");
        String created = "";
        // The first two blocks are opposite corners, x..x+4 and z..z+4 inclusive, giving 5x5. The
        // third block is at x+5 on the first corner's z, and the sale sign then stands one block
        // above it: createLand(100, 100) puts the sign at 105 65 100.
        for (String block : new String[] {x + " 64 " + z, (x + 4) + " 64 " + (z + 4), (x + 5) + " 64 " + z}) {
            // Each click waits 310 ms, just over the 300 ms gap below which creation ignores a
            // click.
            Thread.sleep(310);
            created = server.run("Admin rightclick " + block);
        }
        // The (?s) flag lets .* span the multi-line reply so only the digits after "ID: #" are
        // kept; a reply without them makes parseInt throw.
        return Integer.parseInt(created.replaceAll("(?s).*ID: #(\\d+).*", "$1"));
    }

    @Test
    void landForSaleIsBoughtFromItsSign() throws Exception {
        int id = createLand(100, 100);
        assertEquals(Material.OAK_SIGN, TestServer.block(105, 65, 100));
        server.run("Bob rightclick 105 65 100");
        assertEquals("Land Purchase", ChatColor.stripColor(Bukkit.getPlayerExact("Bob").getOpenInventory().getTitle()));
        // a click in the player's own inventory, on its slot 24, does not buy
        server.run("Bob give DIRT 1600");
        server.run("Bob click 51");
        // The land still appears among available ones, showing the earlier click bought nothing.
        assertTrue(server.run("Bob /land list available").contains("#" + id + " "));
        server.run("Bob rightclick 105 65 100");
        assertTrue(server.run("Bob click 24").contains("You bought land #" + id));
        assertEquals(Material.AIR, TestServer.block(105, 65, 100));
        assertEquals(Material.GRASS_BLOCK, TestServer.block(105, 64, 100));

        // 102 65 102 lies inside the 100..104 square, so /land info reports the new owner.
        server.run("Bob move 102 65 102");
        assertTrue(server.run("Bob /land info").contains("Owner: Bob"));
        assertTrue(server.run("Carl break 102 64 102").contains("You cannot break blocks on this land"));
        server.run("Bob place 103 65 103 CHEST");
        assertTrue(server.run("Carl rightclick 103 65 103").contains("You cannot interact with this land"));
        server.run("Bob break 102 64 102");
        assertEquals(Material.AIR, TestServer.block(102, 64, 102));
    }

    @Test
    void giftCancelDeleteAndStatistics() throws Exception {
        server.run("Admin /land player Carl");
        Thread.sleep(310);
        // In gift mode two corner clicks, 200..203 each way, complete the land and hand it to
        // Carl; no third click is used.
        server.run("Admin rightclick 200 64 200");
        Thread.sleep(310);
        String gift = server.run("Admin rightclick 203 64 203");
        assertTrue(gift.contains("LAND CREATED AND GIVEN") && gift.contains("[to Carl] An administrator just gave you a land"), gift);
        // the preview of a gift across a land's sign gives the sign back with its text
        createLand(500, 500);
        server.run("Admin /land player Carl");
        // Both corners lie at x 505 and span z 497 to 503, so the previewed edge crosses the sign
        // at 505 65 500 of the land made just above.
        for (String corner : new String[] {"505 65 497", "505 65 503"}) {
            Thread.sleep(310);
            server.run("Admin rightclick " + corner);
        }
        assertTrue(((org.bukkit.block.Sign) Bukkit.getWorld("world").getBlockAt(505, 65, 500).getState()).getLine(0).contains("PARCELLE"));
        // a preview fence stands in the grass of an edge, which the cancel gives back
        server.run("Admin place 602 65 600 SHORT_GRASS");
        server.run("Admin /land");
        for (String corner : new String[] {"600 64 600", "604 64 604"}) {
            Thread.sleep(310);
            server.run("Admin rightclick " + corner);
        }
        // 602 65 600 sits on the z 600 edge of the 600..604 square, so the preview fence replaced
        // the grass placed there.
        assertEquals(Material.OAK_FENCE, TestServer.block(602, 65, 600));
        assertTrue(server.run("Admin /land cancel").contains("Land creation cancelled"));
        assertEquals(Material.SHORT_GRASS, TestServer.block(602, 65, 600));
        int id = createLand(300, 300);
        assertTrue(server.run("Admin /land delete " + id).contains("Land #" + id + " deleted"));
        assertTrue(server.run("Admin /land delete 9999").contains("not found"));
        assertTrue(server.run("Bob /land delete 1").contains("You do not have permission"));

        server.run("Admin /menu");
        // From the main menu, slot 20 opens Lands & Plots; the reply to the second click on 14
        // holds the statistics parsed below.
        server.run("Admin click 20");
        server.run("Admin click 14");
        String stats = server.run("Admin click 14");
        int lands = Integer.parseInt(stats.replaceAll("(?s).*Lands: (\\d+).*", "$1"));
        int forSale = Integer.parseInt(stats.replaceAll("(?s).*For sale: (\\d+).*", "$1"));
        int owned = Integer.parseInt(stats.replaceAll("(?s).*Owned: (\\d+).*", "$1"));
        assertEquals(lands, forSale + owned, stats);
        // The gift to Carl earlier in this same test already makes at least one land owned.
        assertTrue(owned >= 1, stats);
    }

    @Test
    void landMenus() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Origins 10 blocks apart keep each footprint, six blocks wide from x to x+5, from
            // touching the next.
            createLand(400 + 10 * i, 400);
        }
        // The total counts every land for sale, including any left by the other tests.
        int forSale = Integer.parseInt(server.run("Admin /land list available").replaceAll("(?s).*Total: (\\d+).*", "$1"));
        server.run("Carl /menu");
        server.run("Carl click 20");
        server.run("Carl click 12");
        Inventory available = open("Carl");
        int shown = 0;
        for (int slot = 0; slot < available.getSize(); slot++) {
            // Counts GRASS_BLOCK icons, one per land for sale; the assertion below requires all of
            // them to fit in this one inventory.
            shown += available.getItem(slot) != null && available.getItem(slot).getType() == Material.GRASS_BLOCK ? 1 : 0;
        }
        assertTrue(forSale >= 10);
        assertEquals(forSale, shown);
        // Clicking the first icon opens Land Purchase, and slot 24 then buys it, as with the sign.
        server.run("Carl click 0");
        assertEquals("Land Purchase", ChatColor.stripColor(Bukkit.getPlayerExact("Carl").getOpenInventory().getTitle()));
        server.run("Carl click 24");

        server.run("Carl /menu");
        server.run("Carl click 20");
        server.run("Carl click 10");
        assertNotNull(open("Carl").getItem(0));
        assertTrue(server.run("Carl click 0").contains("borders of your land are shown"));
        // 20 ticks, one second, pass before Carl's show reply is read for the border particles.
        server.skipTicks(20);
        assertTrue(server.run("Carl show").contains("particles: {"));
    }
}
