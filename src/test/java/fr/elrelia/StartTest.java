/*
 * Checks enable and disable: the GENERATE_RANDOM placeholders replaced by secrets, the dashboard
 * answering, features and the auto-whitelist taken from config, and the dashboard port free once
 * the server closes. A third test holds the dashboard port first and expects the plugin to end up
 * disabled, with nothing more started.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 1: enable (config written, secrets generated, banner, features, auto-whitelist) and a clean stop (port released). */
class StartTest {

    @Test
    void enableGeneratesSecretsAndStopReleasesThePort() throws Exception {
        TestServer server = TestServer.start(Map.of());
        // try/finally instead of try-with-resources keeps server in scope for the port check after
        // close.
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(server.folder.resolve("plugins/ElreLia/config.yml").toFile());
            assertNotEquals("GENERATE_RANDOM", config.getString("token"));
            assertNotEquals("GENERATE_RANDOM", config.getString("jwt.secret"));
            assertTrue(config.getString("token").length() >= 40);
            assertTrue(server.output().contains("Dashboard URL: http://localhost:" + server.port));
            // The status endpoint answers without an Authorization header.
            assertEquals(200, server.api("GET", "/api/status", null, null).status());
        } finally {
            server.close();
        }
        // Binding the same port succeeds only if the plugin released it on stop.
        assertDoesNotThrow(() -> new ServerSocket(server.port).close());
    }

    @Test
    void featuresAutoWhitelistAndAStopThatCannotReachTelemetry() throws Exception {
        TestServer server = TestServer.start(Map.of("features.lands.enabled", false, "auto-whitelist.enabled", true,
            "auto-whitelist.players", List.of("Dave"), "telemetry.enabled", true));
        try {
            assertTrue(org.bukkit.Bukkit.getOfflinePlayer("Dave").isWhitelisted());
            server.run("join Ann op");
            assertTrue(server.run("Ann /land").contains("/land [list [filter]"), "no land system (only the usage) when the feature is off");
            assertFalse(Files.exists(server.folder.resolve("plugins/ElreLia/lands.db")));
        } finally {
            server.close();
        }
        // This line, printed during disable, shows the stop went on after telemetry failed.
        assertTrue(server.output().contains("Inventory snapshot database closed"), "onDisable went through");
        assertDoesNotThrow(() -> new ServerSocket(server.port).close());
    }

    @Test
    void aDashboardPortInUseDisablesThePluginAndStartsNothingMore() throws Exception {
        // Port 0 picks a free port that stays bound for the whole test, so the dashboard cannot
        // bind it.
        try (ServerSocket taken = new ServerSocket(0);
             TestServer server = TestServer.start(Map.of("port", taken.getLocalPort(), "telemetry.enabled", true))) {
            assertFalse(org.bukkit.Bukkit.getPluginManager().getPlugin("ElreLia").isEnabled());
            // The plugin must not print "while disabled" after its failed start.
            assertFalse(server.output().contains("while disabled"), server.output());
        }
    }
}
