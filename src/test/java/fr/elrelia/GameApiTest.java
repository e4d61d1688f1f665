/*
 * Exercises the web API against one server shared by all its tests. That server is started once
 * with Ann whitelisted, joined and linked to a web user, whose credential goes with most requests.
 * Admin-only calls pass server.admin() instead, and several checks assert both the allowed status
 * and the refusal of another user. State carries over between tests.
 * inventoryExplorationAndHeldMaps restarts the server and stores the new one in the static field,
 * so @AfterAll closes whichever instance is current.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 26: leaderboard, jobs, inventory, exploration maps and tiles, held map items, messages and broadcast. */
class GameApiTest {

    private static TestServer server;
    private static String ann;
    private static String uuid;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(Map.of());
        server.run("whitelist add Ann");
        server.run("join Ann");
        // Holds what linkedUser returns, passed as the credential argument of api() for Ann's own
        // requests.
        ann = server.linkedUser("ann", "Ann");
        uuid = Bukkit.getOfflinePlayer("Ann").getUniqueId().toString();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void leaderboard() throws Exception {
        server.run("Ann break 5 64 5");
        server.run("Ann break 6 64 6");
        assertEquals(200, server.api("POST", "/api/leaderboard/refresh", server.admin(), null).status());
        // 600 ticks is 30 seconds of game time at 20 ticks per second, skipped so the periodic
        // rebuild comes due without waiting.
        server.skipTicks(600);
        JSONObject top = null;
        // Polls up to 100 times at 50 ms until the top entry shows at least Ann's two broken
        // blocks, keeping the last response for the assertions below.
        for (int i = 0; i < 100; i++) {
            top = server.api("GET", "/api/leaderboard?sort=blocks&limit=5", ann, null).json();
            if (top.getJSONArray("players").length() > 0 && top.getJSONArray("players").getJSONObject(0).getLong("blocksDestroyed") >= 2) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals("Ann", top.getJSONArray("players").getJSONObject(0).getString("name"), top.toString());
        assertEquals(1, server.api("GET", "/api/leaderboard/Ann?sort=playtime", ann, null).json().getInt("rank"));
        // An unknown player gives 404 while an unknown sort key gives 400, so the two errors stay
        // distinct.
        assertEquals(404, server.api("GET", "/api/leaderboard/Nobody", ann, null).status());
        assertEquals(400, server.api("GET", "/api/leaderboard?sort=height", ann, null).status());
    }

    @Test
    void jobsJoinEarnAndLeave() throws Exception {
        JSONArray jobs = server.api("GET", "/api/jobs", ann, null).json().getJSONArray("jobs");
        assertEquals(3, jobs.length());
        assertTrue(server.api("GET", "/api/jobs/Miner", ann, null).body().contains("STONE"));
        assertEquals(404, server.api("GET", "/api/jobs/Baker", ann, null).status());
        assertEquals(200, server.api("POST", "/api/jobs/Miner/join", ann, null).status());
        // Joining a job already held is refused with 400, and leaving twice is refused the same
        // way below.
        assertEquals(400, server.api("POST", "/api/jobs/Miner/join", ann, null).status());
        // A block broken at y 50 while in Miner is what earns the experience checked next.
        server.run("Ann break 7 50 7");
        JSONObject player = server.api("GET", "/api/jobs/player/" + uuid, ann, null).json().getJSONObject("player");
        assertEquals("Miner", player.getJSONArray("jobs").getJSONObject(0).getString("jobName"));
        assertTrue(player.getJSONArray("jobs").getJSONObject(0).getDouble("experience") > 0);
        assertEquals(400, server.api("GET", "/api/jobs/player/not-a-uuid", ann, null).status());
        assertEquals(200, server.api("POST", "/api/jobs/Miner/leave", ann, null).status());
        assertEquals(400, server.api("POST", "/api/jobs/Miner/leave", ann, null).status());
    }

    @Test
    void inventoryExplorationAndHeldMaps() throws Exception {
        server.run("join Bob");
        server.run("Bob give EMERALD 3");
        server.run("quit Bob");
        // Bob quits first, so his inventory is read while he is offline; only the admin credential
        // may read another player's items.
        assertEquals(3, server.api("GET", "/api/inventory/Bob", server.admin(), null).json().getJSONObject("items").getInt("EMERALD"));
        assertEquals(403, server.api("GET", "/api/inventory/Bob", ann, null).status());

        server.run("Ann move 40 65 40");
        String base = "/api/exploration/" + uuid + "/world";
        assertTrue(server.api("GET", "/api/exploration/" + uuid + "/worlds", ann, null).body().contains("world"));
        assertTrue(server.api("GET", base + "/stats", ann, null).json().getInt("chunksExplored") >= 2);
        // 40 divided by 16 floors to 2, so the move to 40 65 40 puts chunk [2,2] in the list.
        assertTrue(server.api("GET", base + "/chunks", ann, null).body().contains("[2,2]"));
        TestServer.Response map = server.api("GET", base + "/map.png?size=64&zoom=8", ann, null);
        assertEquals("image/png", map.contentType());
        assertEquals(24, ImageIO.read(new ByteArrayInputStream(map.bytes())).getWidth());
        assertEquals("image/png", server.api("GET", base + "/tile/4/0/0.png", ann, null).contentType());
        assertEquals(403, server.api("GET", "/api/exploration/" + Bukkit.getOfflinePlayer("Bob").getUniqueId() + "/worlds", ann, null).status());
        // 202 means the terrain request is accepted, not completed, when the response returns.
        assertEquals(202, server.api("POST", "/api/exploration/terrain/world/5/5", server.admin(), null).status());

        server.run("Ann give FILLED_MAP");
        // The scan reports one map, the FILLED_MAP just given to Ann.
        assertEquals(1, server.api("POST", "/api/maps/Ann/scan", ann, null).json().getInt("maps"));
        JSONObject held = server.api("GET", "/api/maps/Ann", ann, null).json().getJSONArray("maps").getJSONObject(0);
        assertEquals(0, held.getInt("centerX"));
        TestServer.Response image = server.api("GET", "/api/maps/Ann/" + held.getInt("mapId") + ".png", ann, null);
        // Held map images are 128 pixels wide, the size of a vanilla map canvas.
        assertEquals(128, ImageIO.read(new ByteArrayInputStream(image.bytes())).getWidth());
        // removed after a restart, when the maps are not in memory: gone from the list too
        server.close();
        // The restarted server replaces the static one, so later tests and @AfterAll use it.
        server = TestServer.restart(server);
        server.run("join Ann");
        assertEquals(200, server.api("DELETE", "/api/maps/Ann/" + held.getInt("mapId"), ann, null).status());
        assertEquals(404, server.api("GET", "/api/maps/Ann/" + held.getInt("mapId") + ".png", ann, null).status());
        assertEquals(0, server.api("GET", "/api/maps/Ann", ann, null).json().getJSONArray("maps").length());
    }

    @Test
    void broadcastAndMessages() throws Exception {
        // mark() records a position in the server output so waitFor matches only the broadcast
        // line printed afterwards.
        int mark = server.mark();
        assertEquals(200, server.api("POST", "/api/messages/broadcast", server.admin(), "{\"message\":\"Maintenance at 6pm\"}").status());
        // The brackets are escaped because waitFor takes a regular expression.
        server.waitFor(mark, "\\[to Ann\\] \\[ADMIN\\] Maintenance at 6pm");
        assertEquals("Maintenance at 6pm", server.api("GET", "/api/messages?limit=1", ann, null).json()
            .getJSONArray("messages").getJSONObject(0).getString("content"));
    }
}
