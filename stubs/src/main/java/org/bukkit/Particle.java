// Stand-in for the Bukkit API (org.bukkit.Particle): the particles the project's code spawns.
package org.bukkit;

public enum Particle {
    END_ROD, HAPPY_VILLAGER, PORTAL
}
