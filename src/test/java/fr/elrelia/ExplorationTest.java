/*
 * Checks that walking records each visited chunk and that terrain tiles appear as PNG files. Ann
 * joins and moves twice. The test then waits for the tile files and, after she quits, reads her
 * exploration JSON, named by her UUID, for chunk keys.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 16: the chunks a player walks are recorded, and the terrain tiles rendered. */
class ExplorationTest {

    @Test
    void walkedChunksAndTerrainTiles() throws Exception {
        try (TestServer server = TestServer.start(Map.of())) {
            server.run("join Ann");
            server.run("Ann move 20 65 20");
            server.run("Ann move -30 65 5");
            Path tiles = server.folder.resolve("plugins/ElreLia/exploration/tiles/world");
            // Polls up to 100 times 50 ms apart, about 5 seconds at most, and stops early once
            // both tile files exist.
            for (int i = 0; i < 100 && !(Files.exists(tiles.resolve("0_0.png")) && Files.exists(tiles.resolve("-1_0.png"))); i++) {
                Thread.sleep(50);
            }
            assertTrue(Files.exists(tiles.resolve("-1_0.png")), "tile of the chunk arrived in");
            server.run("quit Ann");
            String explored = Files.readString(server.folder.resolve("plugins/ElreLia/exploration/"
                + org.bukkit.Bukkit.getOfflinePlayer("Ann").getUniqueId() + ".json"));
            // Chunk keys floor each block coordinate divided by 16: 20 gives 1, -30 gives -2 and 5
            // gives 0, hence "1,1" and "-2,0".
            assertTrue(explored.contains("\"0,0\"") && explored.contains("\"1,1\"") && explored.contains("\"-2,0\""), explored);
        }
    }
}
