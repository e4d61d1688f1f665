package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 17: leaderboard statistics rebuilt periodically and cached across restarts. */
class LeaderboardTest {

    @Test
    void statsRebuiltAndCachedAcrossRestarts() throws Exception {
        TestServer server = TestServer.start(Map.of());
        server.run("whitelist add Ann");
        server.run("join Ann");
        server.run("Ann break 3 64 3");
        Path cache = server.folder.resolve("plugins/ElreLia/leaderboard-cache.bin");
        server.skipTicks(600);
        for (int i = 0; i < 100 && !Files.exists(cache); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.exists(cache), "statistics rebuilt after 30 seconds");
        server.close();
        server = TestServer.restart(server);
        try {
            assertTrue(server.output().contains("Leaderboard cache restored (1 players"), server.output());
        } finally {
            server.close();
        }
    }
}
