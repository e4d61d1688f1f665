// Stand-in for the Jobs Reborn API (com.gamingmesh.jobs.container.PlayerPoints): a player's job points.
package com.gamingmesh.jobs.container;

public class PlayerPoints {
    private double current;
    private double total;

    public double getCurrentPoints() {
        return current;
    }

    public double getTotalPoints() {
        return total;
    }

    public void addPoints(double points) {
        current += points;
        total += points;
    }
}
