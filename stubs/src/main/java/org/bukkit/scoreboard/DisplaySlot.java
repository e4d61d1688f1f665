// Stand-in for the Bukkit API (org.bukkit.scoreboard.DisplaySlot).
package org.bukkit.scoreboard;

public enum DisplaySlot {
    /**
     * Bukkit also has BELOW_NAME and PLAYER_LIST.
     */
    SIDEBAR
}
