// Stand-in for the Jobs Reborn API (com.gamingmesh.jobs.PlayerManager): the jobs of every player
// the server knows.
package com.gamingmesh.jobs;

import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class PlayerManager {
    private final Map<UUID, JobsPlayer> players = new ConcurrentHashMap<>();
    private final int maxJobs;

    PlayerManager(int maxJobs) {
        this.maxJobs = maxJobs;
    }

    /** The player's jobs, or null for a player who never joined the server. */
    public JobsPlayer getJobsPlayer(UUID uuid) {
        JobsPlayer known = players.get(uuid);
        if (known != null) {
            return known;
        }
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.getUniqueId().equals(uuid)) {
                return players.computeIfAbsent(uuid, id -> new JobsPlayer(id, player.getName()));
            }
        }
        return null;
    }

    /**
     * Ignores the player and returns the constructor's fixed limit in this stub, whereas Jobs
     * Reborn can raise the limit through the player's jobs.max permissions.
     */
    public int getMaxJobs(JobsPlayer player) {
        return maxJobs;
    }

    public void joinJob(JobsPlayer player, Job job) {
        if (!player.isInJob(job) && player.getJobProgression().size() < maxJobs) {
            player.getJobProgression().add(new JobProgression(job));
        }
    }

    public boolean leaveJob(JobsPlayer player, Job job) {
        return player.getJobProgression().removeIf(p -> p.getJob() == job);
    }

    public int countPlayersIn(Job job) {
        return (int) players.values().stream().filter(p -> p.isInJob(job)).count();
    }
}
