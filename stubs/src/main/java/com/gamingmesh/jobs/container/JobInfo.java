// Stand-in for the Jobs Reborn API (com.gamingmesh.jobs.container.JobInfo): what one action on one
// material pays; income, experience and points grow by 1% a level, as Jobs Reborn's default equations.
package com.gamingmesh.jobs.container;

public class JobInfo {
    private final String name;
    private final double income;
    private final double experience;
    private final double points;
    private final int untilLevel;

    public JobInfo(String name, double income, double experience, double points, int untilLevel) {
        this.name = name;
        this.income = income;
        this.experience = experience;
        this.points = points;
        this.untilLevel = untilLevel;
    }

    public String getName() {
        return name;
    }

    public int getFromLevel() {
        return 0;
    }

    public int getUntilLevel() {
        return untilLevel;
    }

    public double getIncome(double level, int numJobs, int maxJobs) {
        return income * (1 + 0.01 * level);
    }

    public double getExperience(double level, int numJobs, int maxJobs) {
        return experience * (1 + 0.01 * level);
    }

    public double getPoints(double level, int numJobs, int maxJobs) {
        return points * (1 + 0.01 * level);
    }
}
