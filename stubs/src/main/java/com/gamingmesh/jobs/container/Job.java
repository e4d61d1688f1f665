// Stand-in for the Jobs Reborn API (com.gamingmesh.jobs.container.Job): a job read from jobs.yml.
package com.gamingmesh.jobs.container;

import com.gamingmesh.jobs.Jobs;

import java.util.List;
import java.util.Map;

public class Job {
    private final String name;
    private final String shortName;
    private final String description;
    private final int maxLevel;
    private final Map<ActionType, List<JobInfo>> infos;

    public Job(String name, String shortName, String description, int maxLevel, Map<ActionType, List<JobInfo>> infos) {
        this.name = name;
        this.shortName = shortName;
        this.description = description;
        this.maxLevel = maxLevel;
        this.infos = infos;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return "\u00a76" + name;
    }

    public String getJobFullName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getFullDescription() {
        return List.of(description);
    }

    /**
     * Bukkit's Jobs plugin reads the world blacklist, join and leave commands, slots, rejoin
     * cooldown and bonus from jobs.yml; in this stub these getters return fixed values.
     */
    public List<String> getWorldBlacklist() {
        return List.of();
    }

    public List<String> getCmdOnJoin() {
        return List.of();
    }

    public List<String> getCmdOnLeave() {
        return List.of();
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getVipMaxLevel() {
        return maxLevel;
    }

    public Integer getMaxSlots() {
        return null;
    }

    public boolean isIgnoreMaxJobs() {
        return false;
    }

    public int getMaxDailyQuests() {
        return 1;
    }

    public long getRejoinCd() {
        return 0;
    }

    public double getBonus() {
        return 0;
    }

    public String getBossbar() {
        return null;
    }

    public int getTotalPlayers() {
        return Jobs.getPlayerManager().countPlayersIn(this);
    }

    public List<JobInfo> getJobInfo(ActionType actionType) {
        return infos.getOrDefault(actionType, List.of());
    }
}
