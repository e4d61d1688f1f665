/*
 * Checks two timed notices: a reminder to create a website account, sent every configured interval
 * and also on demand, and the dashboard address, told to an operator on at most three joins. Each
 * test marks the output, advances scheduler ticks and counts the matching lines printed after the
 * mark.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 12 and 13: reminders to players without a website account, and the dashboard URL told to ops a limited number of times. */
class NoticesTest {

    /**
     * Counts occurrences of part as a literal, since quote stops it being read as a regex. The -1
     * limit keeps trailing empty pieces, so "x a x" split on "x" gives three pieces and a count of
     * two.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void remindersEveryIntervalAndOnDemand() throws Exception {
        try (TestServer server = TestServer.start(Map.of("notifications.interval-hours", 1, "website.url", "https://elrelia.example"))) {
            server.run("join Ann");
            server.run("join Bob");
            // Only Bob links an account, so Ann is the one unregistered player.
            server.linkedUser("bob", "Bob");
            server.skipTicks(20); // the first reminders, one second after joining
            // The mark comes after the first reminders, so the window below covers one interval:
            // 20 ticks a second times 3600 seconds is one hour.
            int mark = server.mark();
            server.skipTicks(20 * 3600);
            String hour = String.join("\n", server.output().substring(0).lines().skip(mark).toList());
            assertEquals(1, count(hour, "[to Ann] Create an account: https://elrelia.example"), hour);
            assertFalse(hour.contains("[to Bob] Create an account"), "Bob linked his account: " + hour);
            String manual = server.run("/notifyunregistered");
            assertTrue(manual.contains("Message sent to 1 unregistered player(s)") && manual.contains("[to Ann] Create an account"), manual);
            assertFalse(manual.contains("[to Bob]"));
            // A player who is not an operator is refused the command.
            assertTrue(server.run("Ann /notifyunregistered").contains("You do not have permission"));
        }
    }

    @Test
    void opsAreToldTheDashboardThreeTimes() throws Exception {
        try (TestServer server = TestServer.start(Map.of())) {
            int told = 0;
            for (int i = 0; i < 4; i++) {
                int mark = server.mark();
                server.run("join Admin op");
                server.skipTicks(40);
                // Only output after this join's mark is searched, so an earlier telling is not
                // counted twice.
                told += String.join("\n", server.output().lines().skip(mark).toList()).contains("Dashboard: http://localhost:" + server.port) ? 1 : 0;
                server.run("quit Admin");
            }
            assertEquals(3, told);
            int mark = server.mark();
            server.run("join Bob");
            server.skipTicks(40);
            // Bob joins without op, so the address is not shown to him.
            assertFalse(String.join("\n", server.output().lines().skip(mark).toList()).contains("Dashboard:"));
        }
    }
}
