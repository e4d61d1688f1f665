// Stand-in for the Bukkit API (org.bukkit.scoreboard.Score).
package org.bukkit.scoreboard;

/**
 * Only a number; Bukkit's Score also knows its entry and objective.
 */
public class Score {
    private int score;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
