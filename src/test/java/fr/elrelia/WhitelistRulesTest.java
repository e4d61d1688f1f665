/*
 * Runs one server through the whitelist rules: a whitelisted player places a door, then a player
 * off the whitelist is refused breaking, placing and right-clicking a plain block, with the world
 * left as it was, while right-clicking the door gives no whitelist message. Once that player is
 * added to the whitelist, the same break goes through.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Job 3: a player off the whitelist cannot break, place or use blocks; doors stay usable. */
class WhitelistRulesTest {

    @Test
    void blocksNeedTheWhitelistButDoorsDoNot() throws Exception {
        try (TestServer server = TestServer.start(Map.of())) {
            server.run("whitelist add Ben");
            server.run("join Ben");
            // Ben is whitelisted, so this door at 4 65 4 stands; Ann's right-click on it later
            // must pass.
            server.run("Ben place 4 65 4 OAK_DOOR");
            server.run("join Ann");
            assertTrue(server.run("Ann break 3 64 3").contains("whitelisted to break"));
            // The flat world has grass at y=64 and air above, so these checks prove the refused
            // actions changed nothing.
            assertEquals(Material.GRASS_BLOCK, TestServer.block(3, 64, 3));
            assertTrue(server.run("Ann place 3 65 3 STONE").contains("whitelisted to place"));
            assertEquals(Material.AIR, TestServer.block(3, 65, 3));
            assertTrue(server.run("Ann rightclick 3 64 3").contains("whitelisted to interact"));
            assertFalse(server.run("Ann rightclick 4 65 4").contains("whitelisted"));
            server.run("whitelist add Ann");
            server.run("Ann break 3 64 3");
            assertEquals(Material.AIR, TestServer.block(3, 64, 3));
        }
    }
}
