package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Job 4: welcome text, the sidebar shown or hidden by a double sneak, coordinates by sneak+Q and /coords. */
class HudTest {

    /**
     * Read afresh on each call, since every toggle changes the scoreboard's lines.
     */
    private static List<String> sidebar() {
        return Bukkit.getPlayerExact("Ann").getScoreboard().sidebarLines();
    }

    @Test
    void welcomeSidebarAndCoordinates() throws Exception {
        try (TestServer server = TestServer.start(Map.of())) {
            server.run("eco give Ann 12.5");
            String welcome = server.run("join Ann");
            // The 12.5 given is shown with two decimals.
            assertTrue(welcome.contains("[to Ann] Welcome to the server!") && welcome.contains("12.50"), welcome);
            // borders and dividers are lines of their own
            assertEquals(11, sidebar().size(), sidebar().toString());
            assertTrue(sidebar().stream().anyMatch(line -> line.contains("$12.50")));

            // the two sneaks of a double sneak come within 300 ms, even on a slow machine
            server.runTogether("Ann sneak", "Ann unsneak", "Ann sneak");
            assertTrue(sidebar().isEmpty());
            // A second double sneak, starting from the sneaking state left above, shows the
            // sidebar again.
            server.runTogether("Ann unsneak", "Ann sneak", "Ann unsneak", "Ann sneak");
            assertFalse(sidebar().isEmpty());

            // Ann is still sneaking, so this drop is sneak+Q.
            assertTrue(server.run("Ann drop").contains("Coordinates shown"));
            assertTrue(sidebar().stream().anyMatch(line -> line.contains("X: 1 Y: 65 Z: 1")), sidebar().toString());
            // Coordinates were shown by the drop, so /coords hides them.
            assertTrue(server.run("Ann /coords").contains("Coordinates hidden"));
        }
    }
}
