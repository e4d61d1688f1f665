/*
 * Keeps an in-memory catalogue of tips grouped by category and, on a repeating timer, shows each
 * online player the eligible tip with the lowest priority. A welcome tip is also shown shortly
 * after a player joins. Each player's display history is loaded from the tips database into a
 * cache the first time it is needed. It is then updated in memory on every show and written back
 * with an asynchronous upsert. A per-session counter, reset on join, caps how many timed tips a
 * player receives.
 */
package fr.elrelia.tips;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.auth.UserDatabase;
import fr.elrelia.i18n.MessageService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class TipManager implements Listener {
    
    private final ElreLiaPlugin plugin;
    private final MessageService messageService;
    private final TipsDatabase tipsDatabase;
    /**
     * Maps a category name to its tips. The inner lists are plain ArrayLists filled during
     * construction.
     */
    private final Map<String, List<Tip>> tipsByCategory = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID string to a map of tip id to history. loadPlayerHistory creates the
     * entry, and later shows mutate it in place.
     */
    private final Map<String, Map<String, PlayerTipHistory>> playerHistoryCache = new ConcurrentHashMap<>();

    private boolean enabled = true;
    private int baseDelayMinutes = 5;
    private int maxTipsPerSession = 3;
    private final Set<String> playerSessionTipCount = new ConcurrentHashMap<String, Boolean>().keySet();
    /**
     * Counts the timed tips given since the player joined. The welcome tip shown on join does not
     * add to this count.
     */
    private final Map<String, Integer> sessionTipCounts = new ConcurrentHashMap<>();

    /**
     * The database is initialised before anything reads from it. The timer starts only after the
     * catalogue is filled, so its first run always sees every tip.
     */
    public TipManager(ElreLiaPlugin plugin) {
        this.plugin = plugin;
        this.messageService = plugin.getMessageService();
        this.tipsDatabase = new TipsDatabase(plugin);
        tipsDatabase.initDatabase();
        
        initializeTips();
        startTipScheduler();
        
        plugin.getLogger().info("TipManager initialized with " + getTotalTipsCount() + " tips");
    }

    /**
     * Registers the fixed catalogue. Lookups by id stop at the first match, so each id appears
     * once.
     */
    private void initializeTips() {
        addTip(new Tip("welcome", "general", "tips.welcome", 1, 1, 0));
        addTip(new Tip("register", "auth", "tips.register", 1, 3, 30));
        
        addTip(new Tip("hud_toggle", "hud", "tips.hud.toggle", 2, 2, 60));
        addTip(new Tip("coordinates", "hud", "tips.hud.coordinates", 2, 2, 60));
        addTip(new Tip("menu_access", "hud", "tips.hud.menu", 2, 2, 45));
        
        addTip(new Tip("shop_intro", "economy", "tips.economy.shop", 3, 2, 120));
        addTip(new Tip("market_intro", "economy", "tips.economy.market", 3, 2, 120));
        addTip(new Tip("balance_check", "economy", "tips.economy.balance", 3, 1, 180));
        
        addTip(new Tip("jobs_intro", "jobs", "tips.jobs.intro", 4, 2, 180));
        addTip(new Tip("jobs_benefits", "jobs", "tips.jobs.benefits", 4, 2, 240));
        addTip(new Tip("jobs_multiple", "jobs", "tips.jobs.multiple", 4, 1, 300));
        
        addTip(new Tip("land_intro", "land", "tips.land.intro", 5, 2, 300));
        addTip(new Tip("land_protection", "land", "tips.land.protection", 5, 2, 360));
        addTip(new Tip("land_management", "land", "tips.land.management", 5, 1, 480));
        
        addTip(new Tip("exploration_intro", "exploration", "tips.exploration.intro", 6, 2, 240));
        addTip(new Tip("exploration_rewards", "exploration", "tips.exploration.rewards", 6, 1, 480));
        
        addTip(new Tip("discord_intro", "social", "tips.discord.intro", 7, 1, 600));
        addTip(new Tip("community_rules", "social", "tips.community.rules", 7, 1, 720));
        
        addTip(new Tip("portal_system", "advanced", "tips.portal.system", 8, 1, 600));
        addTip(new Tip("update_system", "advanced", "tips.update.system", 8, 1, 720));
        addTip(new Tip("whitelist_system", "advanced", "tips.whitelist.system", 8, 1, 720));
        
        addTip(new Tip("web_interface", "web", "tips.web.interface", 9, 2, 480));
        addTip(new Tip("web_management", "web", "tips.web.management", 9, 1, 600));
    }

    /**
     * Creates a category's list the first time one of its tips is added.
     */
    private void addTip(Tip tip) {
        tipsByCategory.computeIfAbsent(tip.getCategory(), k -> new ArrayList<>()).add(tip);
    }

    /**
     * The period is 20 ticks per second times 60 times baseDelayMinutes, so the default of 5 gives
     * 6000 ticks for both the first delay and the repeat. The value is read once, when the timer
     * is started.
     */
    private void startTipScheduler() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The enabled flag is checked on every run, so turning it off pauses tips without
                // stopping the timer.
                if (!enabled) return;
                scheduleRandomTips();
            }
        }.runTaskTimerAsynchronously(plugin, 20L * 60 * baseDelayMinutes, 20L * 60 * baseDelayMinutes);
    }

    /**
     * Players already at maxTipsPerSession are skipped. The count goes up whenever a tip is
     * chosen, even when showTipToPlayer finds no message and displays nothing.
     */
    private void scheduleRandomTips() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            String playerId = player.getUniqueId().toString();
            
            int sessionCount = sessionTipCounts.getOrDefault(playerId, 0);
            if (sessionCount >= maxTipsPerSession) continue;
            
            Tip nextTip = getNextTipForPlayer(player);
            if (nextTip != null) {
                showTipToPlayer(player, nextTip);
                sessionTipCounts.put(playerId, sessionCount + 1);
            }
        }
    }

    /**
     * Loads history on first use, then gathers every tip that canShow accepts. A tip the player
     * has never seen is judged against a temporary empty record that is not stored.
     */
    private Tip getNextTipForPlayer(Player player) {
        String playerId = player.getUniqueId().toString();
        
        if (!playerHistoryCache.containsKey(playerId)) {
            loadPlayerHistory(playerId);
        }
        
        Map<String, PlayerTipHistory> playerHistory = playerHistoryCache.get(playerId);
        List<Tip> availableTips = new ArrayList<>();
        UserDatabase userDatabase = plugin.getUserDatabase();
        boolean hasWebsiteAccount = userDatabase != null && userDatabase.hasMinecraftAccount(player.getName());
        
        for (List<Tip> categoryTips : tipsByCategory.values()) {
            for (Tip tip : categoryTips) {
                // The registration tip is left out for players that the user database reports as
                // already having an account.
                if ("register".equals(tip.getId()) && hasWebsiteAccount) {
                    continue;
                }
                PlayerTipHistory history = playerHistory.getOrDefault(tip.getId(), 
                    new PlayerTipHistory(playerId, tip.getId()));
                
                if (history.canShow(tip)) {
                    availableTips.add(tip);
                }
            }
        }
        
        if (availableTips.isEmpty()) return null;
        
        // The sort is ascending, so the lowest priority number wins. Ties keep the order in which
        // the category map was iterated.
        availableTips.sort(Comparator.comparingInt(Tip::getPriority));
        return availableTips.get(0);
    }

    /**
     * Sends the tip only when the message service returns a text that differs from the key itself.
     * A result equal to the key is treated as missing, and only a warning is logged.
     */
    public void showTipToPlayer(Player player, Tip tip) {
        String playerId = player.getUniqueId().toString();
        
        String message = messageService.getMessage(tip.getMessageKey(), (Object) player.getName());
        if (message != null && !message.equals(tip.getMessageKey())) {
            String tipTitle = messageService.getMessage("tips.title");
            
            player.sendMessage("");
            // The section-sign codes make the title gold and bold and the body gray. The empty
            // lines around them set the tip apart in chat.
            player.sendMessage("\u00a76\u00a7l" + tipTitle);
            player.sendMessage("\u00a77" + message);
            player.sendMessage("");
            
            if (!playerHistoryCache.containsKey(playerId)) {
                loadPlayerHistory(playerId);
            }
            Map<String, PlayerTipHistory> playerHistory = playerHistoryCache.get(playerId);
            // computeIfAbsent stores a new record in the cache, so later canShow checks see this
            // display.
            PlayerTipHistory history = playerHistory.computeIfAbsent(tip.getId(), k -> new PlayerTipHistory(playerId, tip.getId()));
            history.recordShow();

            savePlayerTipHistory(history);
            
            plugin.getLogger().info("Showed tip '" + tip.getId() + "' to player " + player.getName());
        } else {
            plugin.getLogger().warning("Missing tip message: " + tip.getMessageKey());
        }
    }

    /**
     * Builds a fresh map from the player's rows. On SQLException it still caches whatever was
     * read, possibly nothing, so later lookups reuse that map instead of querying again.
     */
    private void loadPlayerHistory(String playerId) {
        Map<String, PlayerTipHistory> history = new ConcurrentHashMap<>();
        String sql = "SELECT tip_id, times_shown, last_shown, first_shown FROM player_tip_history WHERE player_id = ?";
        
        try (Connection conn = tipsDatabase.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerId);
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                String tipId = rs.getString("tip_id");
                int timesShown = rs.getInt("times_shown");
                long lastShown = rs.getLong("last_shown");
                long firstShown = rs.getLong("first_shown");
                
                history.put(tipId, new PlayerTipHistory(playerId, tipId, timesShown, lastShown, firstShown));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load player tip history for " + playerId + ": " + e.getMessage());
        }
        
        playerHistoryCache.put(playerId, history);
    }

    /**
     * Upserts one row keyed by player_id and tip_id, and excluded refers to the values proposed
     * for insert. The task runs later on another thread and reads the record's fields at that
     * time, so it writes the latest counters.
     */
    private void savePlayerTipHistory(PlayerTipHistory history) {
        String sql = """
            INSERT INTO player_tip_history (player_id, tip_id, times_shown, last_shown, first_shown)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(player_id, tip_id) DO UPDATE SET
            times_shown = excluded.times_shown,
            last_shown = excluded.last_shown,
            first_shown = excluded.first_shown
            """;
        
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = tipsDatabase.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                stmt.setString(1, history.getPlayerId());
                stmt.setString(2, history.getTipId());
                stmt.setInt(3, history.getTimesShown());
                stmt.setLong(4, history.getLastShown());
                stmt.setLong(5, history.getFirstShown());
                
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to save player tip history: " + e.getMessage());
            }
        });
    }

    /**
     * Resets the session counter and schedules the welcome tip 60 ticks, about three seconds,
     * later. Whether the player is online and tips are enabled is checked when the task runs, not
     * when the player joins.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String playerId = player.getUniqueId().toString();

        sessionTipCounts.put(playerId, 0);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && enabled) {
                    // The welcome tip is gated only by its own enabled flag. canShow is not
                    // consulted here.
                    Tip welcomeTip = getTipById("welcome");
                    if (welcomeTip != null && welcomeTip.isEnabled()) {
                        showTipToPlayer(player, welcomeTip);
                    }
                }
            }
        }.runTaskLater(plugin, 60L);
    }

    /**
     * Searches every category in turn and returns null when no tip has this id.
     */
    private Tip getTipById(String tipId) {
        return tipsByCategory.values().stream()
            .flatMap(Collection::stream)
            .filter(tip -> tip.getId().equals(tipId))
            .findFirst()
            .orElse(null);
    }

    /**
     * Sums the sizes of all category lists.
     */
    private int getTotalTipsCount() {
        return tipsByCategory.values().stream().mapToInt(List::size).sum();
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getBaseDelayMinutes() { return baseDelayMinutes; }
    /**
     * Changes only the stored value. The timer started in the constructor keeps the period it was
     * created with.
     */
    public void setBaseDelayMinutes(int baseDelayMinutes) { this.baseDelayMinutes = baseDelayMinutes; }
    public int getMaxTipsPerSession() { return maxTipsPerSession; }
    public void setMaxTipsPerSession(int maxTipsPerSession) { this.maxTipsPerSession = maxTipsPerSession; }

    /**
     * Copies only the outer map. The category lists inside are the same objects the manager uses.
     */
    public Map<String, List<Tip>> getAllTips() {
        return new HashMap<>(tipsByCategory);
    }

    /**
     * Replaces the first tip with a matching id in the category list where it was found, even if
     * updatedTip names another category. Nothing changes when no tip matches.
     */
    public void updateTip(String tipId, Tip updatedTip) {
        for (List<Tip> categoryTips : tipsByCategory.values()) {
            for (int i = 0; i < categoryTips.size(); i++) {
                if (categoryTips.get(i).getId().equals(tipId)) {
                    categoryTips.set(i, updatedTip);
                    return;
                }
            }
        }
    }

    /**
     * Returns null for a player who is not online. totalTipsShown adds up timesShown over all of
     * the player's tips, and tipHistory is the cached map itself rather than a copy.
     */
    public Map<String, Object> getPlayerTipStats(String playerName) {
        Player player = plugin.getServer().getPlayer(playerName);
        if (player == null) return null;
        
        String playerId = player.getUniqueId().toString();
        if (!playerHistoryCache.containsKey(playerId)) {
            loadPlayerHistory(playerId);
        }
        
        Map<String, PlayerTipHistory> history = playerHistoryCache.get(playerId);
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalTipsShown", history.values().stream().mapToInt(PlayerTipHistory::getTimesShown).sum());
        stats.put("sessionTipCount", sessionTipCounts.getOrDefault(playerId, 0));
        stats.put("tipHistory", history);
        
        return stats;
    }
}
