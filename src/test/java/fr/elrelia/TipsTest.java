package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 14: the welcome tip on join, and the tip history kept across restarts. */
class TipsTest {

    @Test
    void welcomeTipAndHistoryAcrossRestarts() throws Exception {
        TestServer server = TestServer.start(Map.of());
        int mark = server.mark();
        server.run("join Ann");
        server.skipTicks(60);
        server.waitFor(mark, "\\[to Ann\\] Welcome Ann! Type /menu");
        Thread.sleep(500);
        server.close();

        server = TestServer.restart(server);
        try {
            mark = server.mark();
            server.run("join Ann");
            server.skipTicks(60);
            server.waitFor(mark, "Welcome Ann!");
            Thread.sleep(500);
            assertEquals(2, ((Number) server.query("tips.db",
                "SELECT times_shown FROM player_tip_history WHERE tip_id = 'welcome'").get(0).get("times_shown")).intValue());

            // neither the welcome tip turned off nor the tips turned off let it through
            server.api("PUT", "/api/tips/welcome", server.admin(), "{\"enabled\":false}");
            server.run("join Bob");
            server.skipTicks(60);
            server.api("PUT", "/api/tips/welcome", server.admin(), "{\"enabled\":true}");
            server.api("PUT", "/api/tips/settings", server.admin(), "{\"enabled\":false}");
            server.run("join Cid");
            server.skipTicks(60);
            assertFalse(server.output().contains("Welcome Bob!") || server.output().contains("Welcome Cid!"), server.output());
        } finally {
            server.close();
        }
    }
}
