// Stand-in for the Bukkit API (org.bukkit.scoreboard.Objective).
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one score per entry, created on first request.
 */
public class Objective {
    private final String name;
    private final String displayName;
    private final Map<String, Score> scores = new ConcurrentHashMap<>();
    private DisplaySlot displaySlot;

    Objective(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        this.displaySlot = slot;
    }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, e -> new Score());
    }

    Map<String, Score> scores() {
        return scores;
    }
}
