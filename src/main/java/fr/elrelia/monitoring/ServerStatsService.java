/*
 * Builds a ServerStats snapshot, read at the moment of the call, from the server's online and
 * maximum player counts, its world count and the JVM's used and maximum memory.
 */
package fr.elrelia.monitoring;

import fr.elrelia.ElreLiaPlugin;

/**
 * Reads the server's current figures (called on the main thread)
 */
public class ServerStatsService {

    /**
     * Bytes per mebibyte. Integer division truncates the memory figures to whole MB.
     */
    private static final long MB = 1024L * 1024L;

    private final ElreLiaPlugin plugin;

    public ServerStatsService(ElreLiaPlugin plugin) {
        this.plugin = plugin;
    }

    public ServerStats getCurrentStats() {
        Runtime runtime = Runtime.getRuntime();
        return new ServerStats(
            System.currentTimeMillis(),
            plugin.getServer().getOnlinePlayers().size(),
            plugin.getServer().getMaxPlayers(),
            (runtime.totalMemory() - runtime.freeMemory()) / MB,
            runtime.maxMemory() / MB,
            plugin.getServer().getWorlds().size());
    }
}
