/*
 * Drives a per-player sidebar scoreboard showing the server name, player name, Vault balance,
 * optional coordinates and a restart countdown. Sidebar visibility and the coordinates preference
 * live in UUID-keyed maps and are mirrored to each player's persistent data container;
 * onPlayerJoin and restoreHudForOnlinePlayers read them back with the same defaults. A double
 * sneak toggles the sidebar, toggleCoordinatesDisplay flips the coordinates line, and the task
 * from startUpdateTask redraws every visible sidebar once per second. Drawing depends on the
 * "elrelia_hud" objective that showHud registers; updateHud does nothing on a scoreboard without
 * it.
 */
package fr.elrelia.hud;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.i18n.MessageService;
import fr.elrelia.restart.RestartManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class HudManager {
    
    private final ElreLiaPlugin plugin;
    private final Economy economy;
    private final MessageService messageService;
    /**
     * Sidebar state per player; an absent entry is read as hidden everywhere, so only players
     * marked true by showHud are redrawn.
     */
    private final Map<UUID, Boolean> hudVisible = new HashMap<>();
    /**
     * Timestamp in milliseconds of a player's pending first sneak; it is removed by a second sneak
     * or by the delayed cleanup in handlePlayerSneak.
     */
    private final Map<UUID, Long> lastSneakTime = new HashMap<>();
    /**
     * Coordinates preference per player, false when absent, mirrored to the COORDINATES_STATE_KEY
     * persistent boolean.
     */
    private final Map<UUID, Boolean> showCoordinates = new HashMap<>();
    /**
     * Scheduler id of the refresh task; -1 means no task is stored, which stopUpdateTask checks
     * before cancelling.
     */
    private int updateTaskId = -1;
    /**
     * Injected after construction; while null, renderHudContent skips the restart lines.
     */
    private RestartManager restartManager;
    /**
     * Both keys are wrapped in NamespacedKeys under this plugin's namespace to store persistent
     * booleans on the player.
     */
    private static final String HUD_STATE_KEY = "hud_visible";
    private static final String COORDINATES_STATE_KEY = "show_coordinates";
    
    // Configuration values
    private boolean hudEnabled;
    /**
     * Icons and the currency symbol are read by loadConfig and reused on every redraw, so they
     * change only after reloadConfig.
     */
    private String titleIcon;
    private String playerIcon;
    private String balanceIcon;
    private String currencySymbol;
    
    public HudManager(ElreLiaPlugin plugin, Economy economy, MessageService messageService) {
        this.plugin = plugin;
        this.economy = economy;
        this.messageService = messageService;
        loadConfig();
    }
    
    /**
     * Missing keys fall back to the given defaults, with the HUD enabled by default; the currency
     * symbol comes from the plugin's economy configuration rather than the hud section.
     */
    private void loadConfig() {
        this.hudEnabled = plugin.getConfig().getBoolean("hud.enabled", true);
        this.titleIcon = plugin.getConfig().getString("hud.title-icon", "⚜");
        this.playerIcon = plugin.getConfig().getString("hud.player-icon", "♣");
        this.balanceIcon = plugin.getConfig().getString("hud.balance-icon", "◆");
        this.currencySymbol = plugin.getEconomyConfiguration().getCurrencySymbol();
    }
    
    /**
     * Redraws visible sidebars right after reloading so new icons appear without waiting for the
     * next run of the repeating task.
     */
    public void reloadConfig() {
        loadConfig();
        // Mettre à jour les joueurs en ligne
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (hudVisible.getOrDefault(player.getUniqueId(), false)) {
                updateHud(player);
            }
        }
    }
    
    public void setRestartManager(RestartManager restartManager) {
        this.restartManager = restartManager;
    }
    
    /**
     * Runs on the main thread with a 20-tick delay and period, which is one second at the normal
     * 20 ticks per second. Each call schedules another task and stores only the newest id, which
     * is the one stopUpdateTask cancels.
     */
    public void startUpdateTask() {
        updateTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (hudVisible.getOrDefault(player.getUniqueId(), false)) {
                    updateHud(player);
                }
            }
        }, 20L, 20L); // Mise à jour chaque seconde
    }
    
    /**
     * Covers players who are already online, for whom onPlayerJoin does not run; it reads the same
     * persistent keys with the same defaults but sends no welcome text. With the HUD disabled it
     * returns before touching either map.
     */
    public void restoreHudForOnlinePlayers() {
        if (!hudEnabled) return;
        
        NamespacedKey key = new NamespacedKey(plugin, HUD_STATE_KEY);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Restaurer l'état des coordonnées, comme à la connexion
            showCoordinates.put(player.getUniqueId(), player.getPersistentDataContainer()
                .getOrDefault(new NamespacedKey(plugin, COORDINATES_STATE_KEY), PersistentDataType.BOOLEAN, false));
            // Defaults to true, so a player with no saved state gets the sidebar.
            boolean shouldShowHud = player.getPersistentDataContainer()
                .getOrDefault(key, PersistentDataType.BOOLEAN, true);
            if (shouldShowHud) {
                showHud(player);
            } else {
                hudVisible.put(player.getUniqueId(), false);
            }
        }
    }
    
    public void stopUpdateTask() {
        if (updateTaskId != -1) {
            Bukkit.getScheduler().cancelTask(updateTaskId);
            // Resetting the id makes a repeated stop call do nothing.
            updateTaskId = -1;
        }
    }
    
    /**
     * With the HUD disabled the player is only marked hidden: no welcome text is sent and the
     * coordinates preference is not loaded.
     */
    public void onPlayerJoin(Player player) {
        if (!hudEnabled) {
            hudVisible.put(player.getUniqueId(), false);
            return;
        }
        
        // Vérifier si le joueur a un état HUD sauvegardé (par défaut: true/activé)
        boolean wasVisible = player.getPersistentDataContainer()
            .getOrDefault(new NamespacedKey(plugin, HUD_STATE_KEY), PersistentDataType.BOOLEAN, true);
        
        // Restaurer l'état des coordonnées
        boolean showCoords = player.getPersistentDataContainer()
            .getOrDefault(new NamespacedKey(plugin, COORDINATES_STATE_KEY), PersistentDataType.BOOLEAN, false);
        showCoordinates.put(player.getUniqueId(), showCoords);
        
        // Every welcome line falls back to a built-in French text when no MessageService was
        // provided; the separator is sent both before and after the block.
        String welcomeSeparator = messageService != null ? 
            messageService.getMessage("hud.welcome_separator") : 
            "§a=================================";
        player.sendMessage(welcomeSeparator);
        
        String welcomeTitle = messageService != null ? 
            messageService.getMessage("hud.welcome_title") : 
            "§6§lBienvenue sur le serveur !";
        player.sendMessage(welcomeTitle);
        
        // Only sent when an economy is present; the balance is formatted with two decimals, so
        // 12.5 becomes "12.50", before filling the {balance} placeholder.
        if (economy != null) {
            double balance = economy.getBalance(player);
            String balanceMsg = messageService != null ?
                messageService.getMessage("hud.balance")
                    .replace("{currency}", currencySymbol)
                    .replace("{balance}", String.format("%.2f", balance))
                    .replace("{currencyPlural}", economy.currencyNamePlural()) :
                "§aVos " + currencySymbol + ": §f" + String.format("%.2f", balance) + " " + economy.currencyNamePlural();
            player.sendMessage(balanceMsg);
        }
        
        String infoPanelMsg = messageService != null ?
            messageService.getMessage("hud.info_panel_toggle") :
            "§e\u2139 Double Shift pour afficher/masquer le panneau";
        player.sendMessage(infoPanelMsg);
        
        String menuShortcut = messageService != null ?
            messageService.getMessage("hud.menu_shortcut") :
            "§e\u2139 Shift + F pour ouvrir le menu";
        player.sendMessage(menuShortcut);
        
        String coordsShortcut = messageService != null ?
            messageService.getMessage("hud.coordinates_shortcut") :
            "§e\u2139 Shift + Q pour afficher/masquer les coordonnées";
        player.sendMessage(coordsShortcut);
        player.sendMessage(welcomeSeparator);
        
        // Afficher le HUD selon la préférence sauvegardée (par défaut: activé pour les nouveaux)
        if (wasVisible) {
            // showHud also writes true to the persistent key, so a first-time player gets the
            // default stored on join.
            showHud(player);
        } else {
            hudVisible.put(player.getUniqueId(), false);
        }
    }
    
    /**
     * Only the start of a sneak counts. Two starts less than 300 ms apart toggle the sidebar and
     * clear the stored time; otherwise the start is stored as a first sneak.
     */
    public void handlePlayerSneak(Player player, boolean isSneaking) {
        if (!isSneaking || !hudEnabled) {
            return; // On ne s'intéresse qu'au début du sneak, HUD activé
        }
        
        UUID uuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        Long lastSneak = lastSneakTime.get(uuid);
        
        // Example: a first sneak at 1000 ms stores 1000; a second at 1250 ms gives 250, below 300,
        // so the sidebar toggles. A second at 1400 ms gives 400, so it is stored as a new first
        // sneak instead.
        if (lastSneak != null && (currentTime - lastSneak) < 300) {
            // Double sneak détecté (moins de 300ms entre les deux)
            boolean visible = hudVisible.getOrDefault(uuid, false);
            
            if (visible) {
                hideHud(player);
            } else {
                showHud(player);
            }
            
            // Réinitialiser le compteur
            lastSneakTime.remove(uuid);
        } else {
            // Premier sneak
            lastSneakTime.put(uuid, currentTime);
            
            // Nettoyer après 300ms si pas de second sneak
            new BukkitRunnable() {
                // Runs 6 ticks later, which is 300 ms at 20 ticks per second, matching the
                // double-sneak window.
                @Override
                public void run() {
                    Long storedTime = lastSneakTime.get(uuid);
                    // Comparing with this task's own timestamp keeps an older cleanup from
                    // deleting a newer first sneak recorded by a later call.
                    if (storedTime != null && storedTime == currentTime) {
                        lastSneakTime.remove(uuid);
                    }
                }
            }.runTaskLater(plugin, 6L);
        }
    }
    
    /**
     * Gives the player a brand-new scoreboard with a single sidebar objective titled by one space,
     * replacing whatever scoreboard they had. It then persists true and draws at once so the
     * sidebar is not blank until the next refresh.
     */
    private void showHud(Player player) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = scoreboard.registerNewObjective("elrelia_hud", "dummy", " ");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        
        player.setScoreboard(scoreboard);
        hudVisible.put(player.getUniqueId(), true);
        
        // Sauvegarder l'état dans les données persistantes du joueur
        player.getPersistentDataContainer().set(
            new NamespacedKey(plugin, HUD_STATE_KEY),
            PersistentDataType.BOOLEAN,
            true
        );
        
        updateHud(player);
    }
    
    private void hideHud(Player player) {
        // A fresh empty scoreboard drops the "elrelia_hud" objective, so later updateHud calls for
        // this player return early.
        player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());
        hudVisible.put(player.getUniqueId(), false);
        
        // Sauvegarder l'état dans les données persistantes du joueur
        player.getPersistentDataContainer().set(
            new NamespacedKey(plugin, HUD_STATE_KEY),
            PersistentDataType.BOOLEAN,
            false
        );
    }
    
    /**
     * Flips and persists the preference and confirms it in chat; if the sidebar is hidden, the new
     * state only shows once showHud draws again.
     */
    public void toggleCoordinatesDisplay(Player player) {
        UUID uuid = player.getUniqueId();
        boolean isShowing = showCoordinates.getOrDefault(uuid, false);
        boolean newState = !isShowing;
        
        showCoordinates.put(uuid, newState);
        
        // Sauvegarder l'état dans les données persistantes du joueur
        player.getPersistentDataContainer().set(
            new NamespacedKey(plugin, COORDINATES_STATE_KEY),
            PersistentDataType.BOOLEAN,
            newState
        );
        
        if (newState) {
            String coordsShown = messageService != null ?
                messageService.getMessage("hud.coords_shown") :
                "§a✓ Coordonnées affichées";
            player.sendMessage(coordsShown);
        } else {
            String coordsHidden = messageService != null ?
                messageService.getMessage("hud.coords_hidden") :
                "§c✗ Coordonnées masquées";
            player.sendMessage(coordsHidden);
        }
        
        // Mettre à jour le HUD immédiatement si visible
        if (hudVisible.getOrDefault(uuid, false)) {
            updateHud(player);
        }
    }
    
    public boolean areCoordinatesDisplayed(Player player) {
        return showCoordinates.getOrDefault(player.getUniqueId(), false);
    }
    
    public boolean isHudVisible(Player player) {
        return hudVisible.getOrDefault(player.getUniqueId(), false);
    }
    
    public void forceUpdate(Player player) {
        if (hudVisible.getOrDefault(player.getUniqueId(), false)) {
            updateHud(player);
        }
    }
    
    /**
     * Returns early when the player's current scoreboard lacks the objective, as after hideHud.
     */
    private void updateHud(Player player) {
        Scoreboard scoreboard = player.getScoreboard();
        if (scoreboard == null) {
            return;
        }
        Objective objective = scoreboard.getObjective("elrelia_hud");
        
        if (objective == null) {
            return;
        }
        
        // Vider tous les scores existants avant de redessiner
        for (String entry : scoreboard.getEntries()) {
            scoreboard.resetScores(entry);
        }
        
        renderHudContent(objective, player);
    }

    /**
     * Lines are ordered by descending scores starting at 10, and the sidebar lists higher scores
     * first. With balance, coordinates and restart all shown the scores run from 10 down to -5.
     * Spacer and separator entries differ by their number of spaces or trailing §r because two
     * entries with identical text would be the same entry and show as a single line.
     */
    private void renderHudContent(Objective objective, Player player) {
        int line = 10;
        // Read from the plugin config on every redraw, with "My server" when the key is missing.
        String serverName = plugin.getConfig().getString("server.name", "My server");

        objective.getScore("§7§m                    ").setScore(line--);
        objective.getScore("§6§l  " + titleIcon + " " + serverName + " " + titleIcon).setScore(line--);
        objective.getScore("§8§l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501").setScore(line--);

        objective.getScore("").setScore(line--);

        objective.getScore("§e§l " + playerIcon + " §6" + player.getName()).setScore(line--);

        objective.getScore(" ").setScore(line--);

        if (economy != null) {
            double balance = economy.getBalance(player);
            String formattedBalance = String.format("%.2f", balance);
            objective.getScore("§e§l " + balanceIcon + " §6" + currencySymbol + formattedBalance).setScore(line--);
        }

        // Afficher les coordonnées si activées
        if (showCoordinates.getOrDefault(player.getUniqueId(), false)) {
            objective.getScore("  ").setScore(line--);

            // Math.round picks the nearest whole block, so 12.6 gives 13 and -3.5 gives -3.
            int x = (int)Math.round(player.getLocation().getX());
            int y = (int)Math.round(player.getLocation().getY());
            int z = (int)Math.round(player.getLocation().getZ());

            objective.getScore("§8§l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501§r").setScore(line--);
            objective.getScore("§e§l \uD83D\uDCCD §6X: " + x + " Y: " + y + " Z: " + z).setScore(line--);
        }

        objective.getScore("   ").setScore(line--);

        // Ajout du redémarrage avec compte à rebours
        if (restartManager != null && restartManager.isRestartScheduled()) {
            String countdown = restartManager.getCountdownText();
            String progress = restartManager.getProgressBar(12);
            String restartMsg = messageService != null ?
                messageService.getMessage("hud.scoreboard.restart")
                    .replace("{countdown}", countdown) :
                "§c\u23F3 Redémarrage dans " + countdown;

            objective.getScore(restartMsg).setScore(line--);
            objective.getScore(progress).setScore(line--);
        }

        objective.getScore("§8§l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501§r§r").setScore(line--);

        String menuHint = messageService != null ?
            messageService.getMessage("hud.scoreboard.menu_hint") :
            "§7 ⌨ §eShift+F §8» §7Menu";

        objective.getScore(menuHint).setScore(line--);

        objective.getScore("§7§m                    §r").setScore(line--);
    }
}
