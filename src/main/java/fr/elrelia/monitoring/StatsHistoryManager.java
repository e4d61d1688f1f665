package fr.elrelia.monitoring;

import fr.elrelia.ElreLiaPlugin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * History of the collected server figures (the last 24 hours at one every 5 minutes)
 */
public class StatsHistoryManager {

    private static final int MAX_ENTRIES = 288;

    private final ElreLiaPlugin plugin;
    private final LinkedList<ServerStats> history = new LinkedList<>();

    public StatsHistoryManager(ElreLiaPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void addStats(ServerStats stats) {
        history.addLast(stats);
        while (history.size() > MAX_ENTRIES) {
            history.removeFirst();
        }
        plugin.getLogger().fine("Server stats collected (" + history.size() + " in history)");
    }

    /**
     * @return the collected figures, oldest first
     */
    public synchronized List<ServerStats> getHistory() {
        return new ArrayList<>(history);
    }
}
