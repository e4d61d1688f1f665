package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.ReplacementServer;

/** Jobs 19, 20, 21 and the plugin management of job 27, against the local replacement of the outside servers. */
class OutsideServersTest {

    /**
     * Data folder handed to each ReplacementServer here except in the self-update test, which
     * builds its own.
     */
    private static final Path DATA = Path.of("../stubs/replacement");

    @Test
    void joinPostsTheDiscordMessage() throws Exception {
        // The port is chosen first because it goes both into the webhook URL of the config and to
        // the ReplacementServer, before the plugin starts.
        int port = TestServer.freePort();
        try (ReplacementServer outside = new ReplacementServer(port, DATA);
             TestServer server = TestServer.start(Map.of("discord.enabled", true, "discord.webhook-url", "http://127.0.0.1:" + port + "/api/webhooks/1/secret"))) {
            server.run("whitelist add Ann");
            server.run("join Ann");
            // The post is made in the background, so the test polls for it. The player count is
            // matched only up to its slash.
            waitUntil(() -> outside.webhookMessages().stream().anyMatch(m -> m.contains("**Ann** joined the server (1/")));
        }
    }

    @Test
    void telemetryEventsAndReportsArriveAndTheRegistryIsRefreshed() throws Exception {
        int port = TestServer.freePort();
        try (ReplacementServer outside = new ReplacementServer(port, DATA)) {
            // Kept out of try-with-resources so it can be closed before the assertions; the
            // disable event checked below is only sent by that close.
            TestServer server = TestServer.start(Map.of("telemetry.enabled", true, "telemetry.service-url", "http://127.0.0.1:" + port));
            String admin = server.admin();
            // the registry of the service knows Jobs 5.2.5.0; the loaded Jobs is 5.2.4.0
            waitUntil(() -> server.api("GET", "/api/plugins", admin, null).body().contains("\"latestVersion\":\"5.2.5.0\""));
            server.run("whitelist add Ann");
            server.run("join Ann");
            // The first skip of 2400 ticks is two minutes of game time and each later one is 30
            // seconds. A real 200 ms sleep leaves time for the background sends, until the plugins
            // report shows up or 20 rounds pass.
            for (int i = 0; i < 20 && outside.telemetryEvents().stream().noneMatch(e -> e.contains("PLUGINS_REPORT")); i++) {
                server.skipTicks(i == 0 ? 2400 : 600);
                Thread.sleep(200);
            }
            server.close();
            // without a telemetry.auth-token of its own, the dashboard token is not sent
            String token = YamlConfiguration.loadConfiguration(server.folder.resolve("plugins/ElreLia/config.yml").toFile()).getString("token");
            assertTrue(outside.telemetryCredentials().stream().noneMatch(c -> c.contains(token)), outside.telemetryCredentials().toString());
            String events = String.join("\n", outside.telemetryEvents());
            // Each pair is an event type and a text that must appear in the same recorded event,
            // such as the plugin version 1.0.0 for enable and disable.
            for (String[] expected : new String[][] {{"PLUGIN_ENABLE", "1.0.0"}, {"PLAYERS_REPORT", "Ann"}, {"PLUGINS_REPORT", "Jobs"}, {"PLUGIN_DISABLE", "1.0.0"}}) {
                assertTrue(outside.telemetryEvents().stream().anyMatch(e -> e.contains("\"eventType\":\"" + expected[0] + "\"") && e.contains(expected[1])),
                    expected[0] + " in " + events);
            }
        }
    }

    @Test
    void selfUpdateInstallsTheNewestReleaseThenCleansUpAtNextStart() throws Exception {
        // A private data folder holding a single release, v1.0.1, whose jar is a copy of the
        // compiled plugin.
        Path data = Files.createTempDirectory("replacement");
        Files.createDirectories(data.resolve("releases/example-owner/elrelia/v1.0.1"));
        Files.copy(TestServer.pluginJar(), data.resolve("releases/example-owner/elrelia/v1.0.1/elrelia-1.0.1.jar"));
        int port = TestServer.freePort();
        try (ReplacementServer outside = new ReplacementServer(port, data)) {
            TestServer server = TestServer.start(Map.of("auto-update.api-url", "http://127.0.0.1:" + port));
            // Mark 0 searches everything printed since the start, because the update runs during
            // enable.
            server.waitFor(0, "UPDATE DOWNLOADED SUCCESSFULLY");
            Path plugins = server.folder.resolve("plugins");
            assertTrue(Files.exists(plugins.resolve("elrelia-1.0.1.jar")));
            // The running jar is not deleted but renamed with a .disabled suffix; after the
            // restart below, that file must be gone.
            assertTrue(Files.exists(plugins.resolve("elrelia-1.0.0.jar.disabled")));
            server.close();
            // restart reuses the folder, so config.yml, the port and the plugin jars carry over.
            server = TestServer.restart(server);
            server.waitFor(0, "You are running the latest version: 1.0.1");
            assertFalse(Files.exists(plugins.resolve("elrelia-1.0.0.jar.disabled")));
            // the dashboard installs a release by its version
            assertEquals(200, server.api("POST", "/api/update/install", server.admin(), "{\"version\": \"1.0.1\"}").status());
            // The installed version is not active yet; it is reported as waiting for a restart.
            assertEquals("1.0.1", server.api("GET", "/api/update", server.admin(), null).json().getString("pendingRestartVersion"));
            server.close();
        }
    }

    @Test
    void managedPluginsAreListedDownloadedLoadedAndUpdated() throws Exception {
        int port = TestServer.freePort();
        String base = "http://127.0.0.1:" + port;
        try (ReplacementServer outside = new ReplacementServer(port, DATA);
             TestServer server = TestServer.start(Map.of("dependencies.github-url", base, "dependencies.spiget-api-url", base + "/v2"), "Vault", "Jobs")) {
            String admin = server.admin();
            JSONArray versions = server.api("GET", "/api/plugins/Jobs%20Reborn/versions", admin, null).json().getJSONArray("versions");
            // Versions come newest first, so index 1 is the older release.
            assertEquals("5.2.5.0", versions.getJSONObject(0).getString("name"));
            // autoLoad makes the download also load the plugin once the file is complete, which
            // loaded checks.
            JSONObject older = new JSONObject().put("autoLoad", true).put("versionUrl", versions.getJSONObject(1).getString("downloadUrl"));
            loaded(server, admin, server.api("POST", "/api/plugins/Jobs%20Reborn/download", admin, older.toString()));
            assertEquals("5.2.4.0", Bukkit.getPluginManager().getPlugin("Jobs").getDescription().getVersion());

            // An update without a body moves to the newest version listed above.
            loaded(server, admin, server.api("POST", "/api/plugins/Jobs%20Reborn/update", admin, null));
            assertEquals("5.2.5.0", Bukkit.getPluginManager().getPlugin("Jobs").getDescription().getVersion());
            assertTrue(server.run("/jobs browse").contains("Miner"));

            TestServer.Response vault = server.api("POST", "/api/plugins/Vault/download", admin, "{\"autoLoad\": true}");
            loaded(server, admin, vault);
            assertTrue(Bukkit.getPluginManager().getPlugin("Vault").isEnabled());
            // a cleared download is gone
            String id = vault.json().getString("downloadId");
            server.api("DELETE", "/api/plugins/downloads/" + id, admin, null);
            // After the DELETE the id no longer resolves, so its status lookup answers 404.
            assertEquals(404, server.api("GET", "/api/plugins/downloads/" + id, admin, null).status());
        }
    }

    @Test
    void anUpdateReplacesAJarNamedWithItsVersion() throws Exception {
        int port = TestServer.freePort();
        String base = "http://127.0.0.1:" + port;
        try (ReplacementServer outside = new ReplacementServer(port, DATA);
             TestServer server = TestServer.start(Map.of("dependencies.github-url", base, "dependencies.spiget-api-url", base + "/v2"), "Jobs")) {
            Path plugins = server.folder.resolve("plugins");
            // The older jar is fetched straight from the ReplacementServer and saved under a
            // versioned file name, as a manual install would be, and is then loaded through the
            // API.
            try (java.io.InputStream jar = java.net.URI.create(base + "/v2/resources/4216/versions/5.2.4.0/download").toURL().openStream()) {
                Files.copy(jar, plugins.resolve("Jobs-5.2.4.0.jar"));
            }
            String admin = server.admin();
            assertEquals(200, server.api("POST", "/api/plugins/Jobs/load", admin, null).status());
            loaded(server, admin, server.api("POST", "/api/plugins/Jobs%20Reborn/update", admin, null));
            assertEquals("5.2.5.0", Bukkit.getPluginManager().getPlugin("Jobs").getDescription().getVersion());
            assertFalse(Files.exists(plugins.resolve("Jobs-5.2.4.0.jar")), "the old jar goes");
        }
    }

    /** Follows a download's progress until the plugin is loaded. */
    private static void loaded(TestServer server, String admin, TestServer.Response started) throws Exception {
        // The download endpoints answer 202 and continue in the background; progress is then read
        // by downloadId.
        assertEquals(202, started.status(), started.body());
        JSONObject download = null;
        // Polls up to 200 times, 50 ms apart, and stops early at loaded, error or
        // download_complete; only loaded passes the assertion below.
        for (int i = 0; i < 200; i++) {
            download = server.api("GET", "/api/plugins/downloads/" + started.json().getString("downloadId"), admin, null)
                .json().getJSONObject("download");
            if (download.getString("status").matches("loaded|error|download_complete")) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals("loaded", download.getString("status"), download.toString());
        // A finished download must report a nonzero byte count equal to the announced total.
        assertTrue(download.getLong("bytesDownloaded") > 0 && download.getLong("bytesDownloaded") == download.getLong("totalBytes"), download.toString());
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks the condition up to 200 times, 50 ms apart, then evaluates it once more, so a
        // timeout fails on its latest value.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
