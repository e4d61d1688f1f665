// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): a player the stand-in server knows by name
// (offline-mode UUID), with the whitelist and the statistics the console's actions count.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class OfflinePlayer {
    protected final Server server;
    private final String name;
    private final UUID uuid;
    protected long firstPlayed;
    protected long lastPlayed;
    protected final Map<String, Integer> statistics;

    public OfflinePlayer(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.statistics = new ConcurrentHashMap<>();
    }

    protected OfflinePlayer(OfflinePlayer previous) {
        this.server = previous.server;
        this.name = previous.name;
        this.uuid = previous.uuid;
        this.firstPlayed = previous.firstPlayed;
        this.lastPlayed = previous.lastPlayed;
        this.statistics = previous.statistics;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return getPlayer() != null;
    }

    public Player getPlayer() {
        Player player = server.getPlayerExact(name);
        return player != null && player.getUniqueId().equals(uuid) ? player : null;
    }

    public boolean hasPlayedBefore() {
        return firstPlayed > 0;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public boolean isWhitelisted() {
        return server.getWhitelist().contains(uuid);
    }

    public void setWhitelisted(boolean value) {
        if (value) {
            server.getWhitelist().add(uuid);
        } else {
            server.getWhitelist().remove(uuid);
        }
    }

    public int getStatistic(Statistic statistic) {
        check(statistic, Statistic.Type.UNTYPED);
        return statistics.getOrDefault(statistic.name(), 0);
    }

    /**
     * A null material fails here with a NullPointerException, where Bukkit throws an
     * IllegalArgumentException.
     */
    public int getStatistic(Statistic statistic, Material material) {
        check(statistic, statistic.getType() == Statistic.Type.BLOCK && material.isBlock() ? Statistic.Type.BLOCK
            : material.isItem() ? Statistic.Type.ITEM : null);
        return statistics.getOrDefault(statistic.name() + ":" + material.name(), 0);
    }

    public int getStatistic(Statistic statistic, EntityType entityType) {
        check(statistic, Statistic.Type.ENTITY);
        return statistics.getOrDefault(statistic.name() + ":" + entityType.name(), 0);
    }

    private static void check(Statistic statistic, Statistic.Type expected) {
        if (statistic.getType() != expected) {
            throw new IllegalArgumentException("Wrong parameter for statistic " + statistic);
        }
    }

    /** Counts an action of this player (stand-in server side). */
    public void incrementStatistic(String key, int amount) {
        // Unlike Bukkit's incrementStatistic, which takes a Statistic and checks its type, this
        // takes a raw key such as "MINE_BLOCK:STONE" and checks nothing.
        statistics.merge(key, amount, Integer::sum);
    }
}
