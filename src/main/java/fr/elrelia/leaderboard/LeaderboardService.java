package fr.elrelia.leaderboard;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.jobs.JobsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class LeaderboardService {
    private final ElreLiaPlugin plugin;
    private final Economy economy;
    private final JobsService jobsService;
    
    // Cache for leaderboard data
    private final Map<String, CachedLeaderboard> leaderboardCache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 5 * 60 * 1000; // 5 minutes
    // Async update interval in milliseconds
    private static final long ASYNC_UPDATE_INTERVAL_MS = 30 * 1000; // 30 seconds
    // Delay between player data loading to spread load
    private static final long PLAYER_LOAD_DELAY_MS = 50; // 50ms between players
    private static final String PERSISTED_CACHE_FILENAME = "leaderboard-cache.bin";
    private final File leaderboardCacheFile;
    
    private long lastFullStatsUpdate = 0;
    private List<PlayerStats> cachedFullStats = null;
    
    // Async loading variables
    private BukkitTask asyncUpdateTask = null;
    private volatile boolean isUpdatingStats = false;
    
    /**
     * Represents aggregated statistics for a player.
     */
    public static class PlayerStats implements Serializable {
        /**
         * The persisted file stores these objects, so incompatible field changes make it
         * unreadable and it is discarded on load.
         */
        private static final long serialVersionUID = 1L;
        public String name;
        public String uuid;
        public boolean isOnline;
        public Date firstJoin;
        public Date lastSeen;
        public double balance = 0.0;
        public long totalPlayTime = 0; // in seconds
        public long blocksDestroyed = 0;
        public long blocksPlaced = 0;
        public long itemsCrafted = 0;
        public long deathCount = 0;
        public long mobs = 0;
        public long players = 0;
        public long jumps = 0;
        public long distance = 0; // in blocks
        public long damageDealt = 0;
        public int jobsLevel = 0;
        public int jobsCount = 0;
        public double jobsPoints = 0.0;
        public double globalScore = 0.0;
        
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("uuid", uuid);
            map.put("isOnline", isOnline);
            // Both dates are required here. loadPlayerStats always sets them, even when the
            // statistic is 0.
            map.put("firstJoin", firstJoin.getTime());
            map.put("lastSeen", lastSeen.getTime());
            map.put("balance", balance);
            map.put("totalPlayTime", totalPlayTime);
            map.put("blocksDestroyed", blocksDestroyed);
            map.put("blocksPlaced", blocksPlaced);
            map.put("itemsCrafted", itemsCrafted);
            map.put("deathCount", deathCount);
            map.put("mobs", mobs);
            map.put("players", players);
            map.put("jumps", jumps);
            map.put("distance", distance);
            map.put("damageDealt", damageDealt);
            map.put("jobsLevel", jobsLevel);
            map.put("jobsCount", jobsCount);
            map.put("jobsPoints", jobsPoints);
            map.put("globalScore", globalScore);
            return map;
        }
    }
    
    public static class PlayerRankedStats implements Serializable {
        private static final long serialVersionUID = 1L;
        public final PlayerStats stats;
        public final int rank;
        
        public PlayerRankedStats(PlayerStats stats, int rank) {
            this.stats = stats;
            this.rank = rank;
        }
    }
    
    /**
     * Represents a leaderboard response.
     */
    public static class LeaderboardData implements Serializable {
        private static final long serialVersionUID = 1L;
        public String sortBy;
        public List<PlayerStats> players;
        public long timestamp;
        
        public LeaderboardData(String sortBy, List<PlayerStats> players, long timestamp) {
            this.sortBy = sortBy;
            this.players = players;
            this.timestamp = timestamp;
        }
    }
    
    private static class CachedLeaderboard {
        final LeaderboardData data;
        final long cachedAt;
        
        CachedLeaderboard(LeaderboardData data, long cachedAt) {
            this.data = data;
            this.cachedAt = cachedAt;
        }
        
        boolean isExpired() {
            // Strictly greater than: an entry is still served at exactly 5 minutes old.
            return System.currentTimeMillis() - cachedAt > CACHE_TTL_MS;
        }
    }

    public LeaderboardService(ElreLiaPlugin plugin, Economy economy, JobsService jobsService) {
        this.plugin = plugin;
        this.economy = economy;
        this.jobsService = jobsService;
        this.leaderboardCacheFile = new File(plugin.getDataFolder(), PERSISTED_CACHE_FILENAME);
        // Loading must come before the timer starts, so the restored timestamp decides whether the
        // first tick refreshes.
        loadCacheFromDisk();
        startAsyncUpdater();
    }

    /**
     * Get top players by a specific statistic.
     */
    public LeaderboardData getTopPlayers(String sortBy, int limit) {
        // The key uses the raw limit, so 150 and 200 become separate entries holding the same list
        // of at most 100 players.
        String cacheKey = sortBy + "_" + limit;
        CachedLeaderboard cached = leaderboardCache.get(cacheKey);
        // An empty result is cached too while no stats are loaded yet. It stays until
        // updateStatsAsync clears the cache, not for the full TTL.
        if (cached != null && !cached.isExpired()) {
            return cached.data;
        }

        // Get all player stats from the full stats cache
        List<PlayerStats> allPlayers = getAllPlayersStats();
        
        // Sort by requested field
        List<PlayerStats> sorted = sortPlayers(allPlayers, sortBy);
        
        // Limit results
        List<PlayerStats> top = sorted.stream()
                .limit(Math.min(limit, 100))
                .collect(Collectors.toList());

        // Build response
        LeaderboardData data = new LeaderboardData(sortBy, top, System.currentTimeMillis());
        
        // Cache result
        leaderboardCache.put(cacheKey, new CachedLeaderboard(data, System.currentTimeMillis()));
        
        return data;
    }

    /**
     * Retrieve a player's rank for a specific sort criteria, including full statistics.
     */
    public Optional<PlayerRankedStats> getPlayerStats(String playerName, String sortBy) {
        if (playerName == null) {
            return Optional.empty();
        }

        // Surrounding whitespace is dropped before matching; a null, blank or whitespace-only
        // name, or an empty stats list, yields empty.
        String normalized = playerName.trim();
        if (normalized.isEmpty()) {
            return Optional.empty();
        }

        List<PlayerStats> allPlayers = getAllPlayersStats();
        if (allPlayers.isEmpty()) {
            return Optional.empty();
        }

        List<PlayerStats> sorted = sortPlayers(allPlayers, sortBy);
        // Rank is the 1-based position in the sorted list, and the first case-insensitive name
        // match wins. Ties keep the order of the stats list, which follows the order of
        // Bukkit.getOfflinePlayers() at the last refresh.
        for (int i = 0; i < sorted.size(); i++) {
            PlayerStats stats = sorted.get(i);
            if (stats.name != null && stats.name.equalsIgnoreCase(normalized)) {
                return Optional.of(new PlayerRankedStats(stats, i + 1));
            }
        }

        return Optional.empty();
    }

    /**
     * Get all players with calculated stats.
     * Returns a copy of the stats computed by the async updater.
     */
    private List<PlayerStats> getAllPlayersStats() {
        // A null list and an empty list are treated the same, so callers never see null.
        if (cachedFullStats != null && !cachedFullStats.isEmpty()) {
            // We have data in cache after async update
            return new ArrayList<>(cachedFullStats);
        }
        
        // If async update hasn't run yet, return empty (async update will happen soon)
        // This prevents blocking the main thread
        return new ArrayList<>();
    }

    /**
     * Calculate global score based on all metrics:
     * - Activity (blocks, crafts, distance, playtime)
     * - Economic (balance, jobs)
     * - Combat (mobs, players killed)
     * - Negative (deaths reduce score)
     */
    private double calculateGlobalScore(PlayerStats stats) {
        // Worked example: balance 1000, jobsLevel 2, jobsPoints 40, 2000 blocks, 5 mobs, 1 player
        // kill, distance 10000, 50 crafts, 7200 s played, 4 deaths gives 100 + 200 + 20 + 100 +
        // 100 + 10 + 5 + 12 - 20 = 527.
        double score = 0;
        
        // Economic factor: balance * 0.1
        score += stats.balance * 0.1;
        
        // Jobs factor: levels * 100
        score += stats.jobsLevel * 100;
        // Jobs points: points * 0.5
        score += stats.jobsPoints * 0.5;
        
        // Activity factor: blocks * 0.05
        score += (stats.blocksDestroyed + stats.blocksPlaced) * 0.05;
        
        // Combat factor: mobs * 10 + players * 50
        score += (stats.mobs * 10L + stats.players * 50L);
        
        // Distance traveled: distance * 0.001
        score += stats.distance * 0.001;
        
        // Crafting: crafts * 0.1
        score += stats.itemsCrafted * 0.1;
        
        // Playtime: (totalPlayTime / 60) * 0.1 (convert seconds to minutes)
        double playTimeMinutes = stats.totalPlayTime / 60.0;
        // 7200 seconds is 120 minutes, which adds 12.
        score += playTimeMinutes * 0.1;
        
        // Death penalty: deaths reduce score * 5
        score -= stats.deathCount * 5L;
        
        // Round to 2 decimals
        return Math.round(score * 100.0) / 100.0;
    }

    /**
     * Sort players by the specified criterion.
     */
    private List<PlayerStats> sortPlayers(List<PlayerStats> players, String sortBy) {
        // Only sortBy values matching a case below change the order; unknown values and "global"
        // sort by globalScore. With two or more players, sortBy must be non-null, because
        // toLowerCase runs inside the comparator.
        return players.stream()
                .sorted((p1, p2) -> {
                    switch (sortBy.toLowerCase()) {
                        case "balance":
                            return Double.compare(p2.balance, p1.balance);
                        case "playtime":
                            return Long.compare(p2.totalPlayTime, p1.totalPlayTime);
                        case "blocks":
                            return Long.compare((p2.blocksDestroyed + p2.blocksPlaced), (p1.blocksDestroyed + p1.blocksPlaced));
                        case "jobs":
                            // Only levels are compared; jobsPoints does not break ties.
                            return Integer.compare(p2.jobsLevel, p1.jobsLevel);
                        case "kills":
                            return Long.compare((p2.mobs + p2.players), (p1.mobs + p1.players));
                        case "deaths":
                            // Negative: fewer deaths is better
                            return Long.compare(p1.deathCount, p2.deathCount);
                        case "distance":
                            return Long.compare(p2.distance, p1.distance);
                        case "crafts":
                            return Long.compare(p2.itemsCrafted, p1.itemsCrafted);
                        case "global":
                        default:
                            return Double.compare(p2.globalScore, p1.globalScore);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Clear the cache manually.
     */
    public void clearCache() {
        leaderboardCache.clear();
        // Unlike invalidateCache, this drops the loaded stats, so leaderboards are empty until the
        // next refresh finishes.
        cachedFullStats = null;
        lastFullStatsUpdate = 0;
        deleteCacheFile();
    }
    
    /**
     * Invalidate the cache (useful when data is known to have changed).
     * The stats are recalculated on the next run of the async updater.
     */
    public void invalidateCache() {
        // A zero timestamp makes the next timer tick start a refresh. The old stats keep being
        // served until the refresh is done.
        lastFullStatsUpdate = 0;
        leaderboardCache.clear();
        // Deleting the file keeps a restart from restoring stats that were declared stale.
        deleteCacheFile();
    }

    private void loadCacheFromDisk() {
        plugin.getDataFolder().mkdirs();
        if (!leaderboardCacheFile.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(leaderboardCacheFile))) {
            // Any failure, including a cast error or a class change that breaks deserialization,
            // falls into the catch, which deletes the file.
            LeaderboardPersistentState state = (LeaderboardPersistentState) in.readObject();
            if (state != null && state.cachedStats != null) {
                synchronized (this) {
                    cachedFullStats = new ArrayList<>(state.cachedStats);
                    // Restoring the timestamp means a snapshot younger than the TTL is not
                    // recalculated right after startup.
                    lastFullStatsUpdate = state.lastFullStatsUpdate;
                }
                plugin.getLogger().info("Leaderboard cache restored (" + cachedFullStats.size()
                        + " players, last calculated " + new Date(lastFullStatsUpdate) + ")");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Impossible de charger le cache du leaderboard : " + e.getMessage());
            deleteCacheFile();
        }
    }

    private void persistCacheSnapshot(List<PlayerStats> stats, long timestamp) {
        if (stats == null) {
            return;
        }
        plugin.getDataFolder().mkdirs();
        LeaderboardPersistentState state = new LeaderboardPersistentState(new ArrayList<>(stats), timestamp);
        // An IOException is only logged. A partly written file then fails on the next load and
        // gets deleted there.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(leaderboardCacheFile))) {
            out.writeObject(state);
        } catch (IOException e) {
            plugin.getLogger().warning("Impossible d'enregistrer le cache du leaderboard : " + e.getMessage());
        }
    }

    private void deleteCacheFile() {
        if (leaderboardCacheFile.exists() && !leaderboardCacheFile.delete()) {
            plugin.getLogger().warning("Impossible de supprimer le fichier de cache du leaderboard.");
        }
    }

    private static class LeaderboardPersistentState implements Serializable {
        private static final long serialVersionUID = 1L;
        final List<PlayerStats> cachedStats;
        final long lastFullStatsUpdate;

        LeaderboardPersistentState(List<PlayerStats> cachedStats, long lastFullStatsUpdate) {
            this.cachedStats = cachedStats;
            this.lastFullStatsUpdate = lastFullStatsUpdate;
        }
    }
    
    /**
     * Start async background updater for leaderboard data.
     * Checks every 30 seconds and refreshes the stats once they are older than the cache TTL.
     */
    private void startAsyncUpdater() {
        asyncUpdateTask = new BukkitRunnable() {
            @Override
            public void run() {
                // A refresh therefore starts between 5 min and 5 min 30 s after the previous one
                // finished.
                if (System.currentTimeMillis() - lastFullStatsUpdate > CACHE_TTL_MS) {
                    scheduleAsyncStatsUpdate();
                }
            }
        }.runTaskTimer(plugin, 600L, 600L); // Toutes les 30 secondes (600 ticks)
    }
    
    /**
     * Schedule asynchronous stats update with delayed player loading.
     */
    private void scheduleAsyncStatsUpdate() {
        // Both the check and the set run on the main-thread timer. The flag is volatile so that
        // the async thread's reset is seen here.
        if (isUpdatingStats) {
            return; // Already updating
        }
        isUpdatingStats = true; // set before the task runs, so the next timer tick sees it
        
        // Run async to avoid blocking the main thread
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    updateStatsAsync();
                } finally {
                    isUpdatingStats = false;
                }
            }
        }.runTaskAsynchronously(plugin);
    }
    
    /**
     * Update stats asynchronously with delayed player loading.
     * Spreads player data loading over time to reduce database load.
     */
    private void updateStatsAsync() {
        List<PlayerStats> stats = new ArrayList<>();
        
        // Load all players with a small delay between each to spread lag
        OfflinePlayer[] allPlayers = Bukkit.getOfflinePlayers();
        // Each named player costs at least 50 ms, so 1200 players take at least 60 s.
        for (int i = 0; i < allPlayers.length; i++) {
            OfflinePlayer player = allPlayers[i];
            // Players without a name are skipped with no delay.
            if (player.getName() != null) {
                try {
                    PlayerStats playerStats = loadPlayerStats(player);
                    if (playerStats != null) {
                        stats.add(playerStats);
                    }
                } catch (Exception e) {
                    // Log but continue processing other players
                    plugin.getLogger().warning("Error loading stats for player " + player.getName() + ": " + e.getMessage());
                }
                
                // Spread load by waiting between player loads
                if (i < allPlayers.length - 1) {
                    try {
                        Thread.sleep(PLAYER_LOAD_DELAY_MS);
                    } catch (InterruptedException e) {
                        // Interrupting stops the loop, but the players loaded so far are still
                        // swapped in and persisted below.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        
        // Swap in the new stats
        long updateTimestamp = System.currentTimeMillis();
        // The list and timestamp are replaced together, and cached leaderboards are cleared so no
        // entry built from the old list survives the swap.
        synchronized (this) {
            cachedFullStats = stats;
            lastFullStatsUpdate = updateTimestamp;
            leaderboardCache.clear(); // Clear cached leaderboards to regenerate with new data
        }
        persistCacheSnapshot(stats, updateTimestamp);
    }
    
    /**
     * Load stats for a single player.
     */
    private PlayerStats loadPlayerStats(OfflinePlayer player) {
        PlayerStats stats = new PlayerStats();
        stats.name = player.getName();
        stats.uuid = player.getUniqueId().toString();
        stats.isOnline = player.isOnline();
        stats.firstJoin = new Date(player.getFirstPlayed());
        stats.lastSeen = new Date(player.getLastPlayed());
        
        // Get balance from Vault
        if (economy != null) {
            stats.balance = economy.getBalance(player);
        }
        
        // Calculate play time from database logs
        try {
            stats.totalPlayTime = plugin.getUserDatabase().calculatePlayTimeFromLogs(player.getUniqueId());
            // The Minecraft statistic is used when the database reports zero or less, or when the
            // database call throws.
            if (stats.totalPlayTime <= 0) {
                // Try to get the statistic as a fallback
                stats.totalPlayTime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
            }
        } catch (Exception e) {
            // Fallback to Minecraft statistic
            try {
                stats.totalPlayTime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
            } catch (IllegalArgumentException ex) {
                stats.totalPlayTime = 0;
            }
        }
        
        // Get blocks destroyed and placed (iterate over possible values)
        try {
            int destroyed = 0;
            for (Material mat : Material.values()) {
                if (mat.isBlock()) {
                    try {
                        // A material that rejects the statistic is skipped, and the others still
                        // count.
                        int count = player.getStatistic(Statistic.MINE_BLOCK, mat);
                        destroyed += count;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            stats.blocksDestroyed = destroyed;
        } catch (Exception e) {
            stats.blocksDestroyed = 0;
        }
        
        try {
            int placed = 0;
            for (Material mat : Material.values()) {
                // Only block items are placed: tools, weapons and food are used, not placed
                if (mat.isItem() && mat.isBlock()) {
                    try {
                        // USE_ITEM on a placeable block item counts its placements.
                        int count = player.getStatistic(Statistic.USE_ITEM, mat);
                        placed += count;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            stats.blocksPlaced = placed;
        } catch (Exception e) {
            stats.blocksPlaced = 0;
        }
        
        // Get items crafted
        try {
            int crafted = 0;
            for (Material mat : Material.values()) {
                if (mat.isItem()) {
                    try {
                        int count = player.getStatistic(Statistic.CRAFT_ITEM, mat);
                        crafted += count;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            stats.itemsCrafted = crafted;
        } catch (Exception e) {
            stats.itemsCrafted = 0;
        }
        
        // Get death count
        try {
            stats.deathCount = player.getStatistic(Statistic.DEATHS);
        } catch (IllegalArgumentException e) {
            stats.deathCount = 0;
        }
        
        // Get mobs and players killed
        try {
            int mobsKilled = 0;
            for (EntityType entity : EntityType.values()) {
                try {
                    int count = player.getStatistic(Statistic.KILL_ENTITY, entity);
                    mobsKilled += count;
                } catch (IllegalArgumentException ignored) {
                }
            }
            stats.mobs = mobsKilled;
        } catch (Exception e) {
            stats.mobs = 0;
        }
        
        try {
            stats.players = player.getStatistic(Statistic.PLAYER_KILLS);
        } catch (IllegalArgumentException e) {
            stats.players = 0;
        }
        
        // Get jumps
        try {
            stats.jumps = player.getStatistic(Statistic.JUMP);
        } catch (IllegalArgumentException e) {
            stats.jumps = 0;
        }
        
        // Get distance traveled (in centimeters, convert to blocks)
        try {
            long distanceCm = player.getStatistic(Statistic.WALK_ONE_CM);
            // Only walking is counted. For example, 250000 cm becomes 2500 blocks, and 150 cm
            // rounds to 2.
            stats.distance = Math.round(distanceCm / 100.0);
        } catch (IllegalArgumentException e) {
            stats.distance = 0;
        }
        
        // Get damage dealt (raw statistic divided by 10)
        try {
            long damageHalfHearts = player.getStatistic(Statistic.DAMAGE_DEALT);
            // For example, a raw 255 becomes 26 (25.5 rounds up).
            stats.damageDealt = Math.round(damageHalfHearts / 10.0);
        } catch (IllegalArgumentException e) {
            stats.damageDealt = 0;
        }
        
        // Fetch Jobs data safely (via JobsService abstraction)
        if (jobsService != null && jobsService.isAvailable()) {
            try {
                Optional<JobsService.PlayerSnapshot> snapshotOpt = jobsService.getPlayerSnapshot(player.getUniqueId());
                // Without a snapshot, or when Jobs is unavailable, the three jobs fields stay 0.
                if (snapshotOpt.isPresent()) {
                    JobsService.PlayerSnapshot snap = snapshotOpt.get();
                    stats.jobsLevel = snap.getTotalLevels();
                    stats.jobsCount = snap.getCurrentJobs();
                    stats.jobsPoints = snap.getTotalPoints();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Error fetching jobs data for " + player.getName() + ": " + e.getMessage());
            }
        }
        
        // Calculate global score
        stats.globalScore = calculateGlobalScore(stats);
        
        return stats;
    }
    
    /**
     * Stop the async updater.
     */
    public void shutdown() {
        if (asyncUpdateTask != null) {
            // Only the timer is cancelled; an async update already running still finishes and
            // writes the file.
            asyncUpdateTask.cancel();
            asyncUpdateTask = null;
        }
    }
}
