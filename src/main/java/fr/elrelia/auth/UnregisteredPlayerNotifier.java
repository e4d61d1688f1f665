package fr.elrelia.auth;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.i18n.MessageService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Système de notification en jeu pour les joueurs non enregistrés
 * Envoie des messages périodiques pour suggérer l'enregistrement sur le site web
 */
public class UnregisteredPlayerNotifier {
    
    private final ElreLiaPlugin plugin;
    private final UserDatabase userDatabase;
    private final MessageService messageService;
    /**
     * Holds one repeating task per unregistered online player, keyed by UUID. onPlayerQuit removes
     * the entry and cancels the task.
     */
    private final Map<UUID, BukkitTask> playerTasks = new ConcurrentHashMap<>();
    
    // Intervalle de notification par défaut : 2 heures (en ticks Minecraft : 20 ticks = 1 seconde)
    private static final long NOTIFICATION_INTERVAL_TICKS = 20L * 60L * 60L * 2L; // 2 heures
    private static final long INITIAL_NOTIFICATION_DELAY = 20L; // 1 seconde après la connexion
    
    public UnregisteredPlayerNotifier(ElreLiaPlugin plugin, UserDatabase userDatabase) {
        this.plugin = plugin;
        this.userDatabase = userDatabase;
        this.messageService = plugin.getMessageService();
    }
    
    /**
     * Démarre les notifications pour un joueur lors de sa connexion
     */
    public void onPlayerJoin(Player player) {
        // Vérifier si le joueur est déjà enregistré
        if (!userDatabase.hasMinecraftAccount(player.getName())) {
            // Registered players get no task. A player who registers later is caught by the check
            // in sendNotification.
            startNotificationTask(player);
        }
    }
    
    /**
     * Arrête les notifications pour un joueur lors de sa déconnexion
     */
    public void onPlayerQuit(Player player) {
        // Removing before cancelling means a second call finds nothing and does nothing.
        BukkitTask task = playerTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
            plugin.getLogger().info("Notification task stopped for player: " + player.getName());
        }
    }
    
    /**
     * Démarre une tâche de notification périodique pour un joueur
     */
    private void startNotificationTask(Player player) {
        // Vérifier si les notifications sont activées dans la config
        if (!plugin.getConfig().getBoolean("notifications.enabled", true)) {
            // When notifications are disabled, no task starts. The manual command still sends
            // messages.
            return;
        }
        
        // Arrêter toute tâche existante pour ce joueur
        BukkitTask existingTask = playerTasks.get(player.getUniqueId());
        // Cancels an existing task so a repeated join for the same UUID does not leave two timers
        // running.
        if (existingTask != null) {
            existingTask.cancel();
        }
        
        // Récupérer l'intervalle depuis la config (en heures), par défaut 2 heures
        int intervalHours = plugin.getConfig().getInt("notifications.interval-hours", 2);
        // Computed in long: 2 hours gives 20 * 3600 * 2 = 144,000 ticks.
        long intervalTicks = 20L * 60L * 60L * intervalHours;
        
        // Créer une nouvelle tâche périodique
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The lambda keeps this Player object, and the task stops itself once that player is
            // offline or registered.
            sendNotification(player);
        }, INITIAL_NOTIFICATION_DELAY, intervalTicks);
        
        playerTasks.put(player.getUniqueId(), task);
        plugin.getLogger().info("Notification task started for unregistered player: " + player.getName() + " (interval: " + intervalHours + " hours)");
    }
    
    /**
     * Envoie une notification au joueur
     */
    private void sendNotification(Player player) {
        // Un joueur qui a lié son compte pendant la session n'est plus notifié
        if (!player.isOnline() || userDatabase.hasMinecraftAccount(player.getName())) {
            // Lets the running task cancel itself. When there is no task, this only returns.
            onPlayerQuit(player);
            return;
        }
        
        // website.url fills the {url} placeholder in the translated link, or is appended to the
        // fallback link.
        String siteUrl = plugin.getConfig().getString("website.url", "https://example.com");
        
        // Construire le message avec couleurs
        String header = messageService != null ? 
            messageService.getMessage("auth.notify.header") : 
            "\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
        
        String title = messageService != null ? 
            messageService.getMessage("auth.notify.title") : 
            "§e        §lCréez votre compte ElreLia!";
        
        String benefitsHeader = messageService != null ? 
            messageService.getMessage("auth.notify.benefits_header") : 
            "§fUn compte vous permet de :";
        
        String benefitsProfile = messageService != null ? 
            messageService.getMessage("auth.notify.benefits_profile") : 
            "§f  • Gérer votre profil de joueur";
        
        String benefitsShop = messageService != null ? 
            messageService.getMessage("auth.notify.benefits_shop") : 
            "§f  • Accéder au shop en ligne";
        
        String benefitsEconomy = messageService != null ? 
            messageService.getMessage("auth.notify.benefits_economy") : 
            "§f  • Consulter l'économie du serveur";
        
        // Only the translated text gets {url} substitution. The fallback appends the URL directly.
        String createLink = messageService != null ? 
            messageService.getMessage("auth.notify.create_link").replace("{url}", siteUrl) : 
            "§eCréer un compte : §b§n" + siteUrl;
        
        String footer = messageService != null ? 
            messageService.getMessage("auth.notify.footer") : 
            "\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
        
        // The lines holding only ChatColor.RESET act as blank separators between sections.
        String message = header + "\n" +
                        title + "\n" +
                        ChatColor.RESET + "\n" +
                        benefitsHeader + "\n" +
                        benefitsProfile + "\n" +
                        benefitsShop + "\n" +
                        benefitsEconomy + "\n" +
                        ChatColor.RESET + "\n" +
                        createLink + "\n" +
                        footer;
        
        player.sendMessage(message);
    }
    
    /**
     * Arrête toutes les tâches de notification
     */
    public void shutdownAll() {
        // Cancels every task without per-player logging and leaves the map empty.
        for (BukkitTask task : playerTasks.values()) {
            task.cancel();
        }
        playerTasks.clear();
        plugin.getLogger().info("All notification tasks have been stopped.");
    }
    
    /**
     * Récupère le nombre de joueurs actuellement notifiés
     */
    public int getActiveNotificationCount() {
        return playerTasks.size();
    }
    
    /**
     * Notifie immédiatement tous les joueurs non enregistrés actuellement connectés
     * Utilisé par la commande /notifyunregistered
     * @return le nombre de joueurs notifiés
     */
    public int notifyAllUnregisteredPlayers() {
        int notifiedCount = 0;
        // Manual sending ignores notifications.enabled. The flag only adds a log line here.
        boolean notificationsEnabled = plugin.getConfig().getBoolean("notifications.enabled", true);
        
        if (!notificationsEnabled) {
            plugin.getLogger().info("Manually triggering notifications while automatic notifications are disabled.");
        }
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each counted player gets one message now, independent of their periodic task.
            if (!userDatabase.hasMinecraftAccount(player.getName())) {
                sendNotification(player);
                notifiedCount++;
            }
        }
        
        plugin.getLogger().info("Manual notification sent to " + notifiedCount + " unregistered online player(s).");
        return notifiedCount;
    }
}
