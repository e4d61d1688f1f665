/*
 * An immutable snapshot of server figures taken at one moment; toMap returns its six values under
 * fixed keys and in a fixed order, ready to serialize.
 */
package fr.elrelia.monitoring;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server figures at one moment: players, memory, worlds, time
 */
public class ServerStats {

    private final long timestamp;
    private final int onlinePlayers;
    private final int maxPlayers;
    private final long usedMemoryMb;
    private final long maxMemoryMb;
    private final int worldCount;

    public ServerStats(long timestamp, int onlinePlayers, int maxPlayers, long usedMemoryMb, long maxMemoryMb, int worldCount) {
        this.timestamp = timestamp;
        this.onlinePlayers = onlinePlayers;
        this.maxPlayers = maxPlayers;
        this.usedMemoryMb = usedMemoryMb;
        this.maxMemoryMb = maxMemoryMb;
        this.worldCount = worldCount;
    }

    /**
     * LinkedHashMap keeps insertion order, so keys come out as timestamp, onlinePlayers,
     * maxPlayers, usedMemoryMb, maxMemoryMb, worldCount. Each call builds a new map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("timestamp", timestamp);
        map.put("onlinePlayers", onlinePlayers);
        map.put("maxPlayers", maxPlayers);
        map.put("usedMemoryMb", usedMemoryMb);
        map.put("maxMemoryMb", maxMemoryMb);
        map.put("worldCount", worldCount);
        return map;
    }
}
