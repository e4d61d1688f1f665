/*
 * Checks /restart and the automatic restart of an empty server. The manual path validates the
 * duration, warns in chat and on a boss bar, then disables the plugin, which awaitStop detects by
 * polling. The automatic path rewrites the time window in config.yml relative to the current clock
 * and reloads it through the dashboard API. It then waits with real sleeps rather than skipped
 * ticks.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 15: /restart with its boss-bar countdown and warnings, the restart modes, and the automatic restart when idle. */
class RestartTest {

    /**
     * Polls up to 200 times, 50 ms apart, for the plugin to be disabled, and fails if it is still
     * enabled.
     */
    private static void awaitStop() throws InterruptedException {
        for (int i = 0; i < 200 && Bukkit.getPluginManager().getPlugin("ElreLia").isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(!Bukkit.getPluginManager().getPlugin("ElreLia").isEnabled(), "the server stopped");
    }

    @Test
    void restartCountdownThenStop() throws Exception {
        try (TestServer server = TestServer.start(Map.of("auto-restart.restart-mode", "script"))) {
            assertTrue(Files.exists(server.folder.resolve("start.sh")), "script mode writes the start script");
            server.run("join Ann op");
            assertTrue(server.run("Ann /restart 1x").contains("Invalid duration"));
            // A negative duration is refused with a message in French.
            assertTrue(server.run("Ann /restart -5m").contains("supérieure à zéro"));
            String scheduled = server.run("Ann /restart 3s");
            assertTrue(scheduled.contains("[to Ann] ⚠ The server will restart in 3s!"), scheduled);
            assertTrue(server.run("Ann show").contains("boss bar: Restart in 3s"));
            int mark = server.mark();
            awaitStop();
            // The brackets are escaped because waitFor takes a regex.
            server.waitFor(mark, "\\[to Ann\\] ⚠ The server is restarting now!");
            // not under a looping start.sh (this JVM's parent is Maven): the restart goes to Spigot
            server.waitFor(mark, "No restart script configured");
        }
    }

    /** Sets the auto-restart window from now + from hours to now + to hours, and reloads the configuration. */
    private static void window(TestServer server, int from, int to) throws Exception {
        // Seconds and nanoseconds are dropped so toString gives HH:mm; at 14:05, from -1 and to 1
        // give 13:05 and 15:05. Near midnight plusHours wraps around the day.
        LocalTime now = LocalTime.now().withSecond(0).withNano(0);
        File file = server.folder.resolve("plugins/ElreLia/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("auto-restart.window.start", now.plusHours(from).toString());
        config.set("auto-restart.window.end", now.plusHours(to).toString());
        config.save(file);
        // The reload makes the new window apply to the running plugin.
        server.api("POST", "/api/config/reload", server.admin(), null);
    }

    @Test
    void automaticRestartWhenIdleInTheWindow() throws Exception {
        try (TestServer server = TestServer.start(Map.of("auto-restart.enabled", true, "auto-restart.idle-minutes", 1,
                "auto-restart.delay-seconds", 2))) {
            window(server, -1, 1);
            // After 55 seconds idle inside the window, still under the one-minute threshold, the
            // window moves an hour ahead for 8 more seconds. The idle time therefore passes a
            // minute, 63 seconds, only while outside the window.
            Thread.sleep(55_000);
            window(server, 1, 2);
            Thread.sleep(8_000);
            assertFalse(server.output().contains("redémarrage automatique programmé"), "not before a minute idle, nor outside the window");
            int mark = server.mark();
            window(server, -1, 1);
            // Back inside the window with over a minute idle, the restart is scheduled.
            server.waitFor(mark, "redémarrage automatique programmé");
            // an administrator cancels it: the server, still empty in the window, waits a new idle time
            assertEquals(200, server.api("DELETE", "/api/restart", server.admin(), null).status());
            // Three seconds is longer than the 2-second delay, so a restart that had not been
            // cancelled would have disabled the plugin by now.
            Thread.sleep(3_000);
            assertTrue(Bukkit.getPluginManager().getPlugin("ElreLia").isEnabled());
            // The message is counted over all output, so a second scheduling after the cancel
            // would make the count 2.
            assertEquals(1, server.output().split("redémarrage automatique programmé", -1).length - 1, "not scheduled again at once");
        }
    }
}
