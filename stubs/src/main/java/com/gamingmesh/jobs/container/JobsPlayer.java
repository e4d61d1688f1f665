// Stand-in for the Jobs Reborn API (com.gamingmesh.jobs.container.JobsPlayer): a player's jobs.
package com.gamingmesh.jobs.container;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;

public class JobsPlayer {
    private final UUID uuid;
    private final String name;
    private final List<JobProgression> progressions = new CopyOnWriteArrayList<>();
    private final PlayerPoints points = new PlayerPoints();

    public JobsPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getOfflinePlayer(name).isOnline();
    }

    public List<JobProgression> getJobProgression() {
        return progressions;
    }

    public boolean isInJob(Job job) {
        return progressions.stream().anyMatch(p -> p.getJob() == job);
    }

    public int getTotalLevels() {
        return progressions.stream().mapToInt(JobProgression::getLevel).sum();
    }

    public PlayerPoints getPointsData() {
        return points;
    }
}
