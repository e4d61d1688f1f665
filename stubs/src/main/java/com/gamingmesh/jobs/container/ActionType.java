// Stand-in for the Jobs Reborn API (com.gamingmesh.jobs.container.ActionType): what a job pays for.
package com.gamingmesh.jobs.container;

public enum ActionType {
    BREAK("Break"), PLACE("Place");

    private final String name;

    ActionType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
