package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 14: the welcome tip on join, and the tip history kept across restarts. */
class TipsTest {

    /** Times the welcome tip was shown, once the history saved off the main thread counts at least {@code least}. */
    private static int welcomeShown(TestServer server, int least) throws Exception {
        int shown = 0;
        // Polls for up to 10 s because the history is written off the main thread. It returns the
        // last count read, so a shortfall shows in the assertion.
        for (int i = 0; i < 200 && shown < least; i++) {
            Thread.sleep(50);
            List<Map<String, Object>> rows = server.query("tips.db", "SELECT times_shown FROM player_tip_history WHERE tip_id = 'welcome'");
            shown = rows.isEmpty() ? 0 : ((Number) rows.get(0).get("times_shown")).intValue();
        }
        return shown;
    }

    @Test
    void welcomeTipAndHistoryAcrossRestarts() throws Exception {
        TestServer server = TestServer.start(Map.of());
        int mark = server.mark();
        server.run("join Ann");
        // The welcome tip comes a few ticks after the join: skipping 60 lets it run.
        server.skipTicks(60);
        server.waitFor(mark, "\\[to Ann\\] Welcome Ann! Type /menu");
        assertEquals(1, welcomeShown(server, 1));
        server.close();

        // The restart keeps tips.db, so this second welcome makes the count 2.
        server = TestServer.restart(server);
        try {
            mark = server.mark();
            server.run("join Ann");
            server.skipTicks(60);
            server.waitFor(mark, "Welcome Ann!");
            assertEquals(2, welcomeShown(server, 2));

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
