// Stand-in for the Bukkit API (org.bukkit.boss.BossBar): a bar shown to the players added to it.
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile double progress = 1.0;
    private volatile boolean visible = true;

    public BossBar(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public void removeAll() {
        players.clear();
    }

    public List<Player> getPlayers() {
        return List.copyOf(players);
    }
}
