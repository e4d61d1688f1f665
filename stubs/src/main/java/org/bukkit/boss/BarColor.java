// Stand-in for the Bukkit API (org.bukkit.boss.BarColor).
package org.bukkit.boss;

public enum BarColor {
    RED
}
