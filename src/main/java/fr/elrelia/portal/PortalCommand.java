package fr.elrelia.portal;

import fr.elrelia.economy.EconomyConfiguration;
import fr.elrelia.economy.MarketDatabase;
import fr.elrelia.i18n.MessageService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Gère les portails :
 * - Commande : lance le mode création de portail (admins)
 * - Téléportation payante vers un portail existant
 * - Détecte si le joueur écrit le nom du portail après la création
 */
public class PortalCommand implements CommandExecutor, Listener {

    private final PortalDatabase portalDatabase;
    private final Plugin plugin;
    private final Economy economy;
    private final EconomyConfiguration economyConfiguration;
    private final MarketDatabase marketDatabase;
    private final MessageService messageService;
    
    // Joueurs en mode création : nom du joueur -> location du portail (lu aussi depuis le thread du chat)
    private final Map<String, Location> pendingPortalCreation = new ConcurrentHashMap<>();

    /**
     * Without a market database, creation and teleport charges are still withdrawn but never
     * recorded as transactions.
     */
    public PortalCommand(Plugin plugin, PortalDatabase portalDatabase, Economy economy, EconomyConfiguration economyConfiguration, MessageService messageService) {
        this.plugin = plugin;
        this.portalDatabase = portalDatabase;
        this.economy = economy;
        this.economyConfiguration = economyConfiguration;
        this.marketDatabase = null;
        this.messageService = messageService;
    }
    
    public PortalCommand(Plugin plugin, PortalDatabase portalDatabase, Economy economy, EconomyConfiguration economyConfiguration, MarketDatabase marketDatabase, MessageService messageService) {
        this.plugin = plugin;
        this.portalDatabase = portalDatabase;
        this.economy = economy;
        this.economyConfiguration = economyConfiguration;
        this.marketDatabase = marketDatabase;
        this.messageService = messageService;
    }

    /**
     * The command only ever starts the free admin creation. The paid path is reached through
     * startPortalCreation. Every branch returns true, so Bukkit never prints the usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        // Création
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            // Vérifier la permission admin
            if (!player.hasPermission("elrelia.admin")) {
                player.sendMessage(messageService.getMessage("portal.command.no_permission"));
                return true;
            }
            
            // Admins créent les portails gratuitement
            startAdminPortalCreation(player);
            return true;
        }
        
        sender.sendMessage(messageService.getMessage("portal.command.player_only"));
        return true;
    }

    /**
     * Démarre le processus de création de portail – vérifie les coins du joueur
     */
    public void startPortalCreation(Player player) {
        // With no economy nothing can be charged, so creation stops before any location is stored.
        if (economy == null) {
            player.sendMessage(messageService.getMessage("portal.command.economy_unavailable"));
            return;
        }

        // Récupérer le coût depuis la config
        double creationCost = plugin.getConfig().getDouble("portal.creation-cost", 50000);
        
        // The cost is read from portal.creation-cost and is 50000 when unset. "%.0f" shows whole
        // coins, so 49999.6 is displayed as 50000.
        double balance = economy.getBalance(player);
        String currencySymbol = economyConfiguration.getCurrencySymbol();
        
        // A balance exactly equal to the cost is enough.
        if (balance < creationCost) {
            player.sendMessage(messageService.getMessage("portal.command.not_enough_coins"));
            
            String costBalance = messageService.getMessage("portal.command.cost_balance")
                    .replace("{cost}", String.format("%.0f", creationCost))
                    .replace("{currency}", currencySymbol)
                    .replace("{balance}", String.format("%.2f", balance));
            player.sendMessage(costBalance);
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }

        // Déduire du compte
        economy.withdrawPlayer(player, creationCost);
        
        // Tracker la transaction dans le marché (optionnel)
        if (marketDatabase != null) {
            // This is reached only after the balance check has passed and the amount has been
            // withdrawn.
            marketDatabase.recordGenericTransaction(
                player.getUniqueId().toString(),
                player.getName(),
                "PORTAL_CREATION",
                1,
                "CREATION",
                creationCost,
                creationCost
            );
        }

        // Sauvegarder la location du joueur
        pendingPortalCreation.put(player.getName(), player.getLocation());

        // The portal location is the one captured when payment was taken, not where the player
        // stands when typing the name.
        String created = messageService.getMessage("portal.command.created_success")
                .replace("{cost}", String.format("%.0f", creationCost))
                .replace("{currency}", currencySymbol);
        player.sendMessage(created);
        player.sendMessage(messageService.getMessage("portal.command.name_prompt"));
        
        // The balance is read again after the withdrawal rather than computed as balance minus
        // cost.
        String newBalance = messageService.getMessage("portal.command.new_balance")
                .replace("{balance}", String.format("%.2f", economy.getBalance(player)))
                .replace("{currency}", currencySymbol);
        player.sendMessage(newBalance);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
    }
    
    /**
     * Crée un portail pour un admin (gratuit)
     */
    public void startAdminPortalCreation(Player player) {
        // Sauvegarder la location du joueur
        pendingPortalCreation.put(player.getName(), player.getLocation());
        
        // A second call before a name is given overwrites the stored location. Nothing is charged
        // on this path.
        player.sendMessage(messageService.getMessage("portal.command.admin_creating"));
        player.sendMessage(messageService.getMessage("portal.command.admin_name_prompt"));
    }

    /**
     * Détecte si le joueur écrit le nom du portail
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // This runs off the main thread. Only the concurrent map and the name checks are used
        // here; anything touching the portal store is deferred to runTask. Pending entries are
        // keyed by player name.
        String playerName = event.getPlayer().getName();
        
        // Vérifier si le joueur est en mode création
        if (pendingPortalCreation.containsKey(playerName)) {
            // Every chat line from a player in creation mode is swallowed, including rejected
            // names. The player stays in creation mode until a valid, unused name is given.
            event.setCancelled(true);
            
            String portalName = event.getMessage().trim();
            
            // Valider le nom
            if (portalName.isEmpty()) {
                event.getPlayer().sendMessage(messageService.getMessage("portal.command.empty_name_error"));
                return;
            }
            
            // The limit applies after trimming: 30 characters are accepted, 31 rejected.
            if (portalName.length() > 30) {
                event.getPlayer().sendMessage(messageService.getMessage("portal.command.name_too_long_error"));
                return;
            }

            // Le nom sert de clé dans config.yml : pas de séparateur de chemin
            if (portalName.indexOf(plugin.getConfig().options().pathSeparator()) >= 0) {
                event.getPlayer().sendMessage(messageService.getMessage("portal.command.empty_name_error"));
                return;
            }

            // Les portails (config.yml) ne sont lus et écrits que sur le thread principal
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Vérifier si le nom existe déjà
                if (portalDatabase.getPortalLocation(portalName) != null) {
                    // This check runs before the pending entry is removed, so a taken name leaves
                    // the player free to try another.
                    event.getPlayer().sendMessage(messageService.getMessage("portal.command.already_exists_error"));
                    return;
                }

                // Récupérer la location et sauvegarder le portail
                Location loc = pendingPortalCreation.remove(playerName);
                if (loc == null) {
                    return; // déjà créé par un message précédent
                }
                portalDatabase.savePortal(portalName, loc);

                String createdWithName = messageService.getMessage("portal.command.created_with_name")
                        .replace("{name}", portalName);
                event.getPlayer().sendMessage(createdWithName);
                event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
            });
        }
    }

    /**
     * Téléporte le joueur vers un portail
     * Facturation progressive : coût configurable par tranche de 10 blocs
     */
    public void teleportPlayerToPortal(Player player, String portalName) {
        // Lookup is by exact, case-sensitive name. Location.distance throws when the two locations
        // are in different worlds, hence the world check before any cost is computed.
        Location portalLoc = portalDatabase.getPortalLocation(portalName);
        
        // Un portail d'un autre monde n'est pas proposé au joueur (pas de distance entre deux mondes)
        if (portalLoc == null || portalLoc.getWorld() != player.getWorld()) {
            player.sendMessage(messageService.getMessage("portal.command.not_found_error"));
            return;
        }

        // The economy check comes after the lookup, so an unknown portal reports not_found even
        // without an economy.
        if (economy == null) {
            player.sendMessage(messageService.getMessage("portal.command.economy_unavailable"));
            return;
        }

        // Calculer la distance
        double distance = player.getLocation().distance(portalLoc);
        
        // Facturation PROGRESSIVE : coût par tranche de 10 blocs
        double costPerTenBlocks = plugin.getConfig().getDouble("teleport.cost-per-10-blocks", 10.0);
        
        // Nombre de tranches de 10 blocs (arrondi au supérieur)
        double cost = Math.ceil(distance / 10.0) * costPerTenBlocks;

        // Vérifier si le joueur a assez de coins
        double balance = economy.getBalance(player);
        // Cost is ceil(distance / 10) × teleport.cost-per-10-blocks, which is 10 when unset. For
        // example, 25 blocks gives 3 × 10 = 30, exactly 20 blocks gives 20, and 0 blocks costs 0.
        String currencySymbol = economyConfiguration.getCurrencySymbol();
        
        // A balance exactly equal to the cost is enough.
        if (balance < cost) {
            player.sendMessage(messageService.getMessage("portal.command.not_enough_coins"));
            
            String costBalance = messageService.getMessage("portal.command.cost_balance")
                    .replace("{cost}", String.format("%.2f", cost))
                    .replace("{currency}", currencySymbol)
                    .replace("{balance}", String.format("%.2f", balance));
            player.sendMessage(costBalance);
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }

        // Déduire du compte
        economy.withdrawPlayer(player, cost);
        
        // Tracker la transaction dans le marché (optionnel)
        if (marketDatabase != null) {
            // The portal name is embedded in the recorded key as "TELEPORT:<name>".
            marketDatabase.recordGenericTransaction(
                player.getUniqueId().toString(),
                player.getName(),
                "TELEPORT:" + portalName,
                1,
                "TELEPORT",
                cost,
                cost
            );
        }

        // Animation de téléportation
        playTeleportAnimation(player, portalLoc);
        
        // These messages are sent at once, while the actual teleport only happens about 38 ticks
        // later inside the animation. Payment has already been taken by then.
        String teleportSuccess = messageService.getMessage("portal.command.teleport_success")
                .replace("{name}", portalName)
                .replace("{cost}", String.format("%.2f", cost))
                .replace("{currency}", currencySymbol);
        player.sendMessage(teleportSuccess);
        
        String distanceMsg = messageService.getMessage("portal.command.teleport_distance")
                .replace("{distance}", String.format("%.1f", distance));
        player.sendMessage(distanceMsg);
        
        String newBalance = messageService.getMessage("portal.command.teleport_new_balance")
                .replace("{balance}", String.format("%.2f", economy.getBalance(player)))
                .replace("{currency}", currencySymbol);
        player.sendMessage(newBalance);
        
        // This sound plays at the pre-teleport position.
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
    }

    /**
     * Effet de téléportation avec particules (20 balayages de chaque côté)
     */
    private void playTeleportAnimation(Player player, Location target) {
        final int PRE_TELEPORT_SWEEPS = 20; // 20 balayages avant téléportation
        final int POST_TELEPORT_SWEEPS = 20; // 20 balayages après téléportation
        // The timer runs every 2 ticks starting immediately. Run 1 is at tick 0, the teleport
        // happens on run 20 (tick 38), and the task cancels on run 40 (tick 78). Particles follow
        // the player, so they appear first at the origin and then at the destination.
        new BukkitRunnable() {
            int preTeleportTicks = 0;
            int postTeleportTicks = 0;
            boolean teleported = false;

            @Override
            public void run() {
                // Particules et son avant et après la téléportation
                player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation(), 30, 0.5, 1, 0.5, 0.1);
                player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_TRAVEL, 1f, 1f);
                
                if (!teleported) {
                    // Phase 1: Balayages AVANT téléportation
                    preTeleportTicks++;
                    // Run 20 spawns its effects at the origin before teleporting, so the
                    // destination effects start on run 21.
                    if (preTeleportTicks >= PRE_TELEPORT_SWEEPS) {
                        // Exécuter la téléportation après les 20 balayages avant
                        player.teleport(target);
                        teleported = true;
                        postTeleportTicks = 0;
                    }
                } else {
                    // Phase 2: Balayages APRÈS téléportation
                    postTeleportTicks++;
                    if (postTeleportTicks >= POST_TELEPORT_SWEEPS) {
                        this.cancel();
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L); // 2 ticks entre chaque animation
    }
}
