/*
 * Checks that leaderboard statistics are rebuilt on a timer, saved to a cache file and restored on
 * restart. Ann breaks one block and gets a balance of 250. After a restart the log reports one
 * restored player, and a forced rebuild still finds her numbers.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 17: leaderboard statistics rebuilt periodically and cached across restarts. */
class LeaderboardTest {

    /**
     * Skips 600 ticks, 30 seconds, then polls up to 5 seconds for the cache file; after the
     * restart the file already exists, so the poll ends at once.
     */
    private static void awaitRebuild(TestServer server, Path cache) throws Exception {
        server.skipTicks(600);
        for (int i = 0; i < 100 && !Files.exists(cache); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.exists(cache), "statistics rebuilt after 30 seconds");
    }

    @Test
    void statsRebuiltAndCachedAcrossRestarts() throws Exception {
        // Not in try-with-resources, since restart() reassigns the variable and the finally closes
        // the last instance.
        TestServer server = TestServer.start(Map.of());
        server.run("whitelist add Ann");
        server.run("join Ann");
        server.run("Ann give WOODEN_PICKAXE");
        server.run("Ann break 3 64 3");
        server.run("eco set Ann 250");
        Path cache = server.folder.resolve("plugins/ElreLia/leaderboard-cache.bin");
        awaitRebuild(server, cache);
        server.close();
        server = TestServer.restart(server);
        try {
            assertTrue(server.output().contains("Leaderboard cache restored (1 players"), server.output());
            // the server and its economy kept the whitelist, the statistics and the balance: a rebuild finds them
            assertTrue(Bukkit.getOfflinePlayer("Ann").isWhitelisted());
            server.api("POST", "/api/leaderboard/refresh", server.admin(), null);
            awaitRebuild(server, cache);
            JSONObject ann = server.api("GET", "/api/leaderboard/Ann", server.admin(), null).json().getJSONObject("stats");
            assertEquals(1, ann.getLong("blocksDestroyed"));
            assertEquals(0, ann.getLong("blocksPlaced"), "the pickaxe used is no block placed");
            assertEquals(250, ann.getDouble("balance"), 0.001);
        } finally {
            server.close();
        }
    }
}
