/*
 * Checks the main menu's buttons and its three ways in, then a server started without Vault. Each
 * step opens the menu, clicks a slot and compares the color-stripped title of the top inventory.
 * The second test disables the Jobs plugin mid-run and expects its button replaced and the reason
 * shown in /api/status.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 5: the main menu (/menu, sneak+F, /menu item), its buttons, and a missing feature (hidden button, reason in /api/status). */
class MenuTest {

    /**
     * Color codes are stripped so titles compare as plain text.
     */
    private static String openTitle(String player) {
        return ChatColor.stripColor(Bukkit.getPlayerExact(player).getOpenInventory().getTitle());
    }

    private static Inventory open(String player) {
        return Bukkit.getPlayerExact(player).getOpenInventory().getTopInventory();
    }

    @Test
    void menuButtonsOpenEachPart() throws Exception {
        try (TestServer server = TestServer.start(Map.of())) {
            server.run("join Ann op");
            server.run("Ann /menu");
            assertEquals("Main Menu", openTitle("Ann"));
            server.run("Ann click 10");
            assertEquals("Shop - Categories", openTitle("Ann"));
            server.run("Ann /menu");
            server.run("Ann click 12");
            assertEquals("Sell - Market", openTitle("Ann"));
            server.run("Ann /menu");
            // The jobs button replies in chat rather than opening an inventory, so its output is
            // checked instead of a title.
            assertTrue(server.run("Ann click 14").contains("[to Ann]  - Miner"));
            server.run("Ann /menu");
            server.run("Ann click 20");
            assertEquals("Lands & Plots", openTitle("Ann"));
            server.run("Ann close");
            server.run("Ann sneak");
            // Sneaking then swapping hands is the sneak+F shortcut.
            server.run("Ann swap");
            assertEquals("Main Menu", openTitle("Ann"));
            server.run("Ann click 22");
            assertEquals("Portals", openTitle("Ann"));
            server.run("Ann close");
            server.run("Ann /menu item");
            assertEquals(Material.COMPASS, Bukkit.getPlayerExact("Ann").getInventory().getItem(0).getType());
            // Right-clicking while holding the compass from slot 0 reopens the menu.
            server.run("Ann rightclick 0 64 0");
            assertEquals("Main Menu", openTitle("Ann"));
        }
    }

    @Test
    void missingDependencyIsExplained() throws Exception {
        try (TestServer server = TestServer.start(Map.of(), "Vault")) {
            server.run("join Ann");
            server.run("Ann /menu");
            // Without an economy, slot 10 holds the jobs button, a diamond pickaxe.
            assertEquals(Material.DIAMOND_PICKAXE, open("Ann").getItem(10).getType(), "no economy: the jobs come first");
            // Jobs disabled while the server runs: its button goes at the next tick
            Bukkit.getScheduler().callSyncMethod(Bukkit.getPluginManager().getPlugin("ElreLia"), () -> {
                Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("Jobs"));
                return null;
            }).get();
            // The menu drops the button on the next tick, so one tick is skipped before reopening;
            // the slot then holds the filler pane.
            server.skipTicks(1);
            server.run("Ann /menu");
            assertEquals(Material.BLACK_STAINED_GLASS_PANE, open("Ann").getItem(10).getType());
            // /api/status is read with no credentials.
            String status = server.api("GET", "/api/status", null, null).body();
            assertTrue(status.contains("\"jobs\":false") && status.contains("Vault or a compatible plugin (Vault) is not loaded."), status);
        }
    }
}
