/*
 * Tests the admin dashboard routes on one shared TestServer started with telemetry enabled, with a
 * whitelisted operator online for the in-game checks. Several tests restore what they change, such
 * as turning portals back on or switching the language back to English, so later tests see the
 * defaults. Checks compare HTTP answers with the config.yml saved in the plugin folder and with
 * what run() reports from the player's side. One test stops and restarts the server, replacing the
 * static server and the admin token used by the others.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 22 and 27: the administration routes of the dashboard. */
class AdminApiTest {

    private static TestServer server;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(Map.of("telemetry.enabled", true));
        // The admin header is read once here and replaced only when a test restarts the server.
        admin = server.admin();
        server.run("whitelist add Ann");
        server.run("join Ann op");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Reads config.yml from disk on every call, so assertions see what the plugin actually saved.
     */
    private static YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(server.folder.resolve("plugins/ElreLia/config.yml").toFile());
    }

    @Test
    void featuresAreSavedForTheNextStart() throws Exception {
        // A feature toggle is written to config.yml and takes effect only at the next start. The
        // GET route reports the saved value straight away.
        JSONObject answer = server.api("PUT", "/api/features", admin, "{\"portals\": false}").json();
        assertTrue(answer.getString("message").contains("next start"));
        assertFalse(config().getBoolean("features.portals.enabled"));
        assertFalse(server.api("GET", "/api/features", admin, null).json().getJSONObject("features").getJSONObject("portals").getBoolean("enabled"));
        // An unknown feature name is rejected with 400.
        assertEquals(400, server.api("PUT", "/api/features", admin, "{\"flying\": true}").status());
        server.api("PUT", "/api/features", admin, "{\"portals\": true}");
    }

    @Test
    void restartScheduledAndCancelled() throws Exception {
        // The duration must parse, as "10m" does; "soon" is refused with 400.
        assertEquals(400, server.api("POST", "/api/restart", admin, "{\"duration\": \"soon\"}").status());
        assertTrue(server.api("POST", "/api/restart", admin, "{\"duration\": \"10m\"}").json().getBoolean("scheduled"));
        assertTrue(server.run("Ann show").contains("boss bar: Restart in 10m"));
        // More than 590 000 ms remaining shows that the 10 minute countdown started within the
        // last 10 seconds.
        assertTrue(server.api("GET", "/api/restart", admin, null).json().getLong("remainingMillis") > 590_000);
        server.api("DELETE", "/api/restart", admin, null);
        assertFalse(server.api("GET", "/api/restart", admin, null).json().getBoolean("scheduled"));
        // Cancelling also removes the restart boss bar the player was shown.
        assertFalse(server.run("Ann show").contains("boss bar"));
    }

    @Test
    void selfUpdateWithoutAReleaseAnswers404() throws Exception {
        JSONObject update = server.api("GET", "/api/update", admin, null).json();
        assertEquals("1.0.0", update.getString("currentVersion"));
        assertFalse(update.getBoolean("updateAvailable"));
        // With no release to install, the route answers 404 whether or not a version is given.
        assertEquals(404, server.api("POST", "/api/update/install", admin, "{}").status());
        assertEquals(404, server.api("POST", "/api/update/install", admin, "{\"version\": \"9.9.9\"}").status());
    }

    @Test
    void pluginManagement() throws Exception {
        JSONObject plugins = server.api("GET", "/api/plugins", admin, null).json();
        assertTrue(plugins.getJSONArray("plugins").toString().contains("\"name\":\"EssentialsX\""));
        assertTrue(plugins.getJSONArray("installed").toString().contains("\"name\":\"Jobs\""));
        assertTrue(plugins.getJSONObject("categories").has("economy_provider"));
        assertTrue(server.api("GET", "/api/plugins/diagnostic", admin, null).json().getString("report").contains("Vault: ✓ FOUND"));
        // An unknown plugin name comes back with an error message naming it. Only the message is
        // checked, not the status.
        assertEquals("Unknown plugin: Foo", server.api("POST", "/api/plugins/Foo/download", admin, "{}").json().getString("error"));
        assertEquals(400, server.api("POST", "/api/plugins/CMI/download", admin, "{}").status());
        assertEquals(400, server.api("POST", "/api/plugins/Nothing/load", admin, null).status());
    }

    @Test
    void registryCacheWithoutALatestVersionShowsNoUpdate() throws Exception {
        // The registry cache is written while the server is stopped, so the restarted server loads
        // it. An entry with an empty latestVersion must not be reported as an update.
        server.close();
        Files.writeString(server.folder.resolve("plugins/ElreLia/plugin-registry.json"),
            "{\"plugins\":[{\"name\":\"Vault\",\"spigotResourceId\":\"34315\",\"latestVersion\":\"\"}]}");
        server = TestServer.restart(server);
        // The restarted server gets a fresh admin header, and the player joins it again.
        admin = server.admin();
        server.run("join Ann op");
        JSONArray installed = server.api("GET", "/api/plugins", admin, null).json().getJSONArray("installed");
        for (int i = 0; i < installed.length(); i++) {
            assertFalse(installed.getJSONObject(i).getBoolean("hasUpdate"), installed.getJSONObject(i).toString());
        }
    }

    @Test
    void tipsLandsAndPortals() throws Exception {
        assertTrue(server.api("GET", "/api/tips", admin, null).body().contains("\"welcome\""));
        assertFalse(server.api("PUT", "/api/tips/register", admin, "{\"enabled\": false, \"priority\": 9}").json()
            .getJSONObject("tip").getBoolean("enabled"));
        // Reading the first tip of the "auth" group back shows that the priority of 9 sent for
        // "register" was stored.
        assertTrue(server.api("GET", "/api/tips", admin, null).json().getJSONObject("tips").getJSONArray("auth").getJSONObject(0).getInt("priority") == 9);
        assertEquals(404, server.api("PUT", "/api/tips/nothing", admin, "{}").status());
        assertEquals(200, server.api("PUT", "/api/tips/settings", admin, "{\"maxTipsPerSession\": 5}").status());
        assertEquals(5, server.api("GET", "/api/tips", admin, null).json().getInt("maxTipsPerSession"));
        assertTrue(server.api("GET", "/api/tips/player/Ann", admin, null).json().getJSONObject("stats").has("totalTipsShown"));

        // /land starts a selection made by right-clicking blocks, with a pause of a little over
        // 300 ms before each click. The corners 10,10 and 14,14 give the "5x5" size checked below,
        // because land bounds are inclusive.
        server.run("Ann /land");
        for (String block : new String[] {"10 64 10", "14 64 14", "15 64 10"}) {
            Thread.sleep(310);
            server.run("Ann rightclick " + block);
        }
        JSONArray lands = server.api("GET", "/api/lands", admin, null).json().getJSONArray("lands");
        int id = lands.getJSONObject(0).getInt("id");
        assertEquals("5x5", lands.getJSONObject(0).getString("size"));
        // The first delete succeeds and leaves the list empty. A second delete of the same id
        // finds nothing and answers 404.
        assertEquals(200, server.api("DELETE", "/api/lands/" + id, admin, null).status());
        assertEquals(0, server.api("GET", "/api/lands", admin, null).json().getJSONArray("lands").length());
        assertEquals(404, server.api("DELETE", "/api/lands/" + id, admin, null).status());

        // /portal asks for a name, which is then given through chat. waitFor blocks until the
        // creation message appears after the mark.
        server.run("Ann /portal");
        int mark = server.mark();
        server.run("Ann say Harbour");
        server.waitFor(mark, "Portal Harbour created");
        assertTrue(server.api("GET", "/api/portals", admin, null).json().getJSONObject("portals").has("Harbour"));
        assertEquals(200, server.api("DELETE", "/api/portals/Harbour", admin, null).status());
        // Deleting a portal through the API also removes its section from config.yml.
        assertFalse(config().contains("portals.Harbour"));
    }

    @Test
    void languageReloadStatsCacheAndTelemetry() throws Exception {
        // Only supported languages are accepted, so "de" is refused with 400.
        assertEquals(400, server.api("PUT", "/api/language", admin, "{\"language\": \"de\"}").status());
        server.api("PUT", "/api/language", admin, "{\"language\": \"fr\"}");
        assertTrue(server.run("Ann /coords").contains("Coordonnées"));
        YamlConfiguration config = config();
        // The currency symbol is changed directly in the file. The economy API reports it after
        // /api/config/reload, while the language set earlier is kept.
        config.set("economy.currency-symbol", "£");
        config.save(server.folder.resolve("plugins/ElreLia/config.yml").toFile());
        server.api("POST", "/api/config/reload", admin, null);
        assertEquals("£", server.api("GET", "/api/economy/config", admin, null).json().getString("currencySymbol"));
        assertEquals("fr", server.api("GET", "/api/language", admin, null).json().getString("language"));
        server.api("PUT", "/api/language", admin, "{\"language\": \"en\"}");

        // 6000 ticks is 5 minutes at 20 ticks a second, one collection interval, so the stats
        // history gets its first entry.
        server.skipTicks(6000);
        JSONObject stats = server.api("GET", "/api/stats/history", admin, null).json().getJSONArray("history").getJSONObject(0);
        assertEquals(1, stats.getInt("onlinePlayers"));
        assertEquals(2, stats.getInt("worldCount"));

        server.api("GET", "/api/market/prices", admin, null);
        // Reading the market prices fills the marketPrices cache with one entry, and clearing the
        // cache brings the count back to 0.
        assertEquals(1, server.api("GET", "/api/cache", admin, null).json().getInt("marketPrices"));
        server.api("POST", "/api/cache/clear", admin, null);
        assertEquals(0, server.api("GET", "/api/cache", admin, null).json().getInt("marketPrices"));

        JSONObject telemetry = server.api("GET", "/api/telemetry", admin, null).json();
        // The telemetry route must report the same server id that config.yml holds.
        assertTrue(telemetry.getBoolean("enabled") && telemetry.getString("serverId").equals(config().getString("telemetry.server-id")));
    }
}
