// Stand-in for the Jobs Reborn API (com.gamingmesh.jobs.Jobs): the jobs and players of the running
// Jobs plugin (standin.JobsPlugin of the stand-in server), null/empty while it is not enabled.
package com.gamingmesh.jobs;

import com.gamingmesh.jobs.container.Job;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class Jobs {
    private static Plugin instance;
    private static List<Job> jobs = List.of();
    private static PlayerManager playerManager;

    private Jobs() {
    }

    public static Plugin getInstance() {
        return instance;
    }

    public static List<Job> getJobs() {
        return jobs;
    }

    public static Job getJob(String name) {
        return jobs.stream().filter(j -> j.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static PlayerManager getPlayerManager() {
        return playerManager;
    }

    /** Called by the Jobs plugin when it is enabled (its jobs) and disabled (null). */
    public static void setPlugin(Plugin plugin, List<Job> loadedJobs, int maxJobs) {
        instance = plugin;
        jobs = plugin == null ? List.of() : List.copyOf(loadedJobs);
        playerManager = plugin == null ? null : new PlayerManager(maxJobs);
    }
}
