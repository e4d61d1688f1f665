// Stand-in for the Jobs Reborn API (com.gamingmesh.jobs.container.JobProgression): a player's level and
// experience in a job; 100 x level experience makes the next level.
package com.gamingmesh.jobs.container;

public class JobProgression {
    private final Job job;
    private int level = 1;
    private double experience;

    public JobProgression(Job job) {
        this.job = job;
    }

    public Job getJob() {
        return job;
    }

    public int getLevel() {
        return level;
    }

    public double getExperience() {
        return experience;
    }

    public int getMaxExperience() {
        return 100 * level;
    }

    public void addExperience(double amount) {
        experience += amount;
        while (experience >= getMaxExperience() && level < job.getMaxLevel()) {
            experience -= getMaxExperience();
            level++;
        }
    }

    public boolean canRejoin() {
        return true;
    }

    public Long getLeftOn() {
        return null;
    }

    public String getRejoinTimeMessage() {
        return "";
    }
}
