// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): a few entity kinds, for kill statistics.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, SKELETON, CREEPER, SPIDER, PLAYER
}
