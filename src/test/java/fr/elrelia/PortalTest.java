/*
 * Checks portal creation and paid teleports through console verbs. An operator creates portals
 * with /portal followed by a name typed in chat. A player with a balance teleports from the menu
 * for a fee that depends on distance, and buys a creation at the configured cost. Balances are
 * read straight from the economy provider registered with Bukkit.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import net.milkbowl.vault.economy.Economy;

/** Job 10: /portal (name typed in chat), paid teleport by distance, paid creation for players. */
class PortalTest {

    /**
     * Looks up the registered economy provider on each call and returns the balance of the named
     * offline player.
     */
    private static double balance(String player) {
        return Bukkit.getServer().getServicesManager().getRegistration(Economy.class).getProvider()
            .getBalance(Bukkit.getOfflinePlayer(player));
    }

    @Test
    void portalsAreCreatedAndUsed() throws Exception {
        try (TestServer server = TestServer.start(Map.of("portal.creation-cost", 1000))) {
            server.run("join Admin op");
            server.run("Admin move 100 65 0");
            server.run("Admin /portal");
            int mark = server.mark();
            // The chat line after /portal becomes the portal name; the confirmation is printed
            // later, so waitFor polls after the mark.
            server.run("Admin say Tower");
            server.waitFor(mark, "Portal Tower created");
            // The second portal is in the nether world, so the list Bob sees holds portals in two
            // worlds.
            server.run("Admin move 0 65 0 world_nether");
            server.run("Admin /portal");
            mark = server.mark();
            server.run("Admin say Deep");
            server.waitFor(mark, "Portal Deep created");

            server.run("join Bob");
            server.run("eco set Bob 2000");
            server.run("Bob /menu");
            server.run("Bob give NETHER_STAR");
            server.run("Bob click 22");
            // a click on the nether star of Bob's own inventory is not the creation button: nothing charged
            server.run("Bob click 54");
            assertEquals(2000, balance("Bob"), 0.001);
            String teleport = server.run("Bob click 0");
            // The distance fee here is 100.00, taken from the 2000 set above, which leaves 1900.
            assertTrue(teleport.contains("Teleported to Tower for 100.00"), teleport);
            assertEquals(1900, balance("Bob"), 0.001);
            // The teleport lands a few ticks later, so 60 ticks, three seconds, pass before the
            // position is read.
            server.skipTicks(60);
            assertEquals(100.0, Bukkit.getPlayerExact("Bob").getLocation().getX(), 0.001);

            server.run("Bob move 0 65 50");
            server.run("Bob /menu");
            server.run("Bob click 22");
            // The second click on slot 22, in the portal page opened by the first, buys the
            // creation: 1000 from 1900 leaves 900.
            assertTrue(server.run("Bob click 22").contains("Portal bought for 1000"));
            assertEquals(900, balance("Bob"), 0.001);
            mark = server.mark();
            server.run("Bob say Garden");
            server.waitFor(mark, "Portal Garden created");
            // Even after buying a creation, Bob is still refused /portal.
            assertTrue(server.run("Bob /portal").contains("You do not have permission to create a portal"));
        }
    }
}
