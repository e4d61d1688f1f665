/*
 * Checks that inventory snapshots reach inventory.db both when a player quits and when the server
 * closes with a player still online, by querying the SQLite file after close.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 18: inventory snapshots saved on quit and at shutdown. */
class SnapshotTest {

    @Test
    void snapshotsOnQuitAndShutdown() throws Exception {
        TestServer server = TestServer.start(Map.of());
        server.run("join Ann");
        server.run("Ann give DIAMOND 5");
        server.run("Ann give DIAMOND 3");
        server.run("quit Ann");
        server.run("join Bob");
        server.run("Bob give BREAD 7");
        server.close();
        // Ann's diamond row holds 8, the two gives of 5 and 3 together, as saved when she quit.
        assertEquals(8, ((Number) server.query("inventory.db",
            "SELECT quantity FROM player_inventory_snapshot_items WHERE player_name = 'Ann' AND material = 'DIAMOND'").get(0).get("quantity")).intValue());
        // Bob never quit, so his row can only come from the snapshot taken at shutdown.
        assertEquals(7, ((Number) server.query("inventory.db",
            "SELECT quantity FROM player_inventory_snapshot_items WHERE player_name = 'Bob' AND material = 'BREAD'").get(0).get("quantity")).intValue());
    }
}
