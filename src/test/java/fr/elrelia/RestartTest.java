package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Job 15: /restart with its boss-bar countdown and warnings, the restart modes, and the automatic restart when idle. */
class RestartTest {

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
            assertTrue(server.run("Ann /restart -5m").contains("supérieure à zéro"));
            String scheduled = server.run("Ann /restart 3s");
            assertTrue(scheduled.contains("[to Ann] ⚠ The server will restart in 3s!"), scheduled);
            assertTrue(server.run("Ann show").contains("boss bar: Restart in 3s"));
            int mark = server.mark();
            awaitStop();
            server.waitFor(mark, "\\[to Ann\\] ⚠ The server is restarting now!");
        }
    }

    @Test
    void automaticRestartWhenIdleInTheWindow() throws Exception {
        String now = LocalTime.now().withSecond(0).withNano(0).toString();
        try (TestServer server = TestServer.start(Map.of("auto-restart.enabled", true, "auto-restart.window.start", now,
                "auto-restart.window.end", now, "auto-restart.idle-minutes", 1, "auto-restart.delay-seconds", 1))) {
            Thread.sleep(58_000);
            assertTrue(Bukkit.getPluginManager().getPlugin("ElreLia").isEnabled(), "not before a minute idle");
            int mark = server.mark();
            server.waitFor(mark, "automatic restart|redémarrage automatique programmé");
            awaitStop();
        }
    }
}
