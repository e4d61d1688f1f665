// Stand-in for the Bukkit API (org.bukkit.scoreboard.Scoreboard): objectives and the score of each
// entry; an entry (a line of text) has one score, so equal texts are one line.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();

    public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public synchronized Objective getObjective(String name) {
        return objectives.get(name);
    }

    public synchronized Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.getDisplaySlot() == slot).findFirst().orElse(null);
    }

    public synchronized Set<String> getEntries() {
        return objectives.values().stream().flatMap(o -> o.scores().keySet().stream()).collect(Collectors.toSet());
    }

    public synchronized void resetScores(String entry) {
        objectives.values().forEach(o -> o.scores().remove(entry));
    }

    /** The sidebar as shown in game: entries by descending score. */
    public synchronized List<String> sidebarLines() {
        Objective objective = getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return List.of();
        }
        return objective.scores().entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getValue().getScore(), a.getValue().getScore()))
            .map(Map.Entry::getKey).collect(Collectors.toList());
    }
}
