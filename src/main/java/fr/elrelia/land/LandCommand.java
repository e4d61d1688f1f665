/*
 * Handles the /land command by switching on the first argument. The list, info and buy subcommands
 * run for any player. The admin permission then guards cancel, delete, player, confirm and stats.
 * Any other argument, or none, starts an interactive creation session for the sender. Sessions
 * live in two maps keyed by the sender's UUID, and other classes read and remove them through the
 * public getters. Most messages come from the message service when it is non-null, with built-in
 * French text as the fallback. openPurchaseMenu and showLandStats use the service with no
 * fallback, so they need it set.
 */
package fr.elrelia.land;

import fr.elrelia.i18n.MessageService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Gère les commandes pour créer et gérer les parcelles
 * Utilisation: /land (démarre session de création)
 */
public class LandCommand implements CommandExecutor {

    /**
     * Provides the lookups by id, by location and by listing that every display and delete path
     * depends on.
     */
    private final LandManager landManager;
    /**
     * May be null. Nearly every message then falls back to the hard-coded French text written
     * beside it.
     */
    private final MessageService messageService;
    /**
     * Not final and not set by the constructor, so it stays null until setPurchaseMenu is called.
     */
    private LandPurchaseMenu purchaseMenu;

    // Sessions de création actives (UUID du joueur -> Session)
    private final Map<UUID, LandCreationSession> activeSessions = new HashMap<>();

    // Sessions de création pour joueur actives (UUID du joueur -> Session)
    private final Map<UUID, LandPlayerCreationSession> activePlayerSessions = new HashMap<>();

    /**
     * Only the manager and the message service are taken here. The purchase menu is wired
     * afterwards through setPurchaseMenu.
     */
    public LandCommand(LandManager landManager, MessageService messageService) {
        this.landManager = landManager;
        this.messageService = messageService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern variable binds the sender as a Player. Console and other non-player senders
        // get a refusal and true, so Bukkit shows no usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageService != null ? messageService.getMessage("land.command.player_only") : "§cCette commande ne peut être utilisée que par un joueur !");
            return true;
        }

        // /land list [filtre], /land info et /land buy <id> - utilisables par tout le monde
        if (args.length > 0) {
            // Lower-casing lets "/land LIST" match. Any value not handled here falls through to
            // the permission check below.
            switch (args[0].toLowerCase()) {
                case "list":
                    // Only the second argument is used as the filter; anything after it is
                    // ignored.
                    if (args.length > 1) {
                        listLands(player, args[1]);
                    } else {
                        listLands(player, null);
                    }
                    return true;

                case "info":
                    showLandInfo(player);
                    return true;

                case "buy":
                    // A missing id becomes the empty string. parseInt rejects it, so the player
                    // sees the invalid-id message with an empty id.
                    openPurchaseMenu(player, args.length > 1 ? args[1] : "");
                    return true;
            }
        }

        // Vérifier permission admin pour les autres commandes
        if (!player.hasPermission("elrelia.admin")) {
            // Reached by non-admins for every first argument other than list, info and buy,
            // including a bare "/land".
            player.sendMessage(messageService != null ? messageService.getMessage("land.command.no_permission") : "§cVous n'avez pas la permission d'utiliser cette commande.");
            return true;
        }

        // Sous-commandes admin: cancel, delete, player, confirm, stats
        if (args.length > 0) {
            // An admin argument that matches none of these cases, such as "/land foo", does not
            // fail. It falls through and starts an ordinary creation session.
            switch (args[0].toLowerCase()) {
                case "cancel":
                    cancelSession(player);
                    return true;

                case "delete":
                    if (args.length > 1) {
                        deleteLand(player, args[1]);
                    } else {
                        player.sendMessage(messageService != null ? messageService.getMessage("land.command.delete_usage") : "§cUsage: /land delete <id>");
                    }
                    return true;

                case "player":
                    if (args.length > 1) {
                        startPlayerCreationSession(player, args[1]);
                    } else {
                        player.sendMessage(messageService != null ? messageService.getMessage("land.command.player_usage") : "§cUsage: /land player <nom_joueur>");
                    }
                    return true;

                case "confirm":
                    confirmPlayerLand(player);
                    return true;

                case "stats":
                    showLandStats(player);
                    return true;
            }
        }

        // Démarrer une nouvelle session de création
        if (activeSessions.containsKey(player.getUniqueId()) || activePlayerSessions.containsKey(player.getUniqueId())) {
            // An existing session of either kind blocks a new one. Without this check, put would
            // silently replace the entry in activeSessions.
            player.sendMessage(messageService != null ? messageService.getMessage("land.creation.already") : "§cVous êtes déjà en train de créer une parcelle !");
            player.sendMessage(messageService != null ? messageService.getMessage("land.creation.cancel_hint") : "§7Tapez §f/land cancel §7pour annuler.");
            return true;
        }

        // Every branch returns true, so Bukkit never prints the command's usage line.
        startCreationSession(player);
        return true;
    }

    /**
     * Démarre une nouvelle session de création de parcelle
     */
    private void startCreationSession(Player player) {
        // The session is stored under the player's UUID, so other classes can fetch it with
        // getSession while the player clicks the corners.
        LandCreationSession session = new LandCreationSession(player);
        activeSessions.put(player.getUniqueId(), session);

        // The same fallback separator is repeated at the top, under the title and at the bottom of
        // the help block.
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.separator") : "\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_title") : "§e§l   📍 CRÉATION D'UNE PARCELLE 📍");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.separator") : "\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        player.sendMessage("");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_intro") : "§7Comment créer une parcelle :");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_step1") : "§f1. §7Clic droit sur le §fpremier coin §7du rectangle");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_step2") : "§f2. §7Clic droit sur le §fcoin opposé §7(diagonal)");
        player.sendMessage(messageService != null ? messageService.getMessage("land.creation.sign_placement") : "§f3. §7Clic droit sur §f1 bloc §7pour le panneau d'achat");
        player.sendMessage("");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_pricing") : "§7Le §eprix §7est calculé automatiquement selon:");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_size") : "§7  - La surface de la parcelle");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_neighbors") : "§7  - Les parcelles voisines déjà achetées");
        player.sendMessage("");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_height") : "§7La parcelle s'étend de §fY-10 §7à §fY+10 §7depuis le niveau de base.");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.help_barriers") : "§7Des barrières seront automatiquement placées.");
        player.sendMessage("");
        player.sendMessage(messageService != null ? messageService.getMessage("land.creation.cancel_hint") : "§c» Shift+Clic droit §7ou §c/land cancel §7pour annuler");
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.separator") : "\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        player.sendMessage("");
        // The session supplies its own progress line and next-step text. These reflect its state
        // right after construction.
        player.sendMessage(session.getProgressMessage(messageService));
        player.sendMessage(session.getInstructions(messageService));
    }

    /**
     * openPurchaseMenu calls this menu for any unowned land it finds, so the setter must run
     * before "/land buy" can succeed.
     */
    public void setPurchaseMenu(LandPurchaseMenu purchaseMenu) {
        this.purchaseMenu = purchaseMenu;
    }

    /**
     * Ouvre le menu d'achat d'une parcelle à vendre (/land buy <id>, depuis le menu des terrains disponibles)
     */
    private void openPurchaseMenu(Player player, String idStr) {
        try {
            // A missing land and an owned land give the same "not available" reply. Only an
            // unowned land opens the menu.
            Land land = landManager.getLandById(Integer.parseInt(idStr));
            if (land == null || land.isOwned()) {
                player.sendMessage(messageService.getMessage("land.purchase.not_available"));
            } else {
                purchaseMenu.openMenu(player, land);
            }
        } catch (NumberFormatException e) {
            // The raw text the player typed is echoed back as the id, for example "abc".
            player.sendMessage(messageService.getMessage("land.command.invalid_id").replace("{id}", idStr));
        }
    }

    /**
     * Affiche le nombre de parcelles : toutes, vendues, à vendre (/land stats, depuis le menu admin des terrains)
     */
    private void showLandStats(Player player) {
        // The owned count is derived rather than queried. For example, 12 lands in total with 5
        // available shows 7 owned.
        int total = landManager.getAllLands().size();
        int forSale = landManager.getAvailableLands().size();
        player.sendMessage(messageService.getMessage("land.stats.title"));
        player.sendMessage(messageService.getMessage("land.stats.total").replace("{count}", String.valueOf(total)));
        player.sendMessage(messageService.getMessage("land.stats.owned").replace("{count}", String.valueOf(total - forSale)));
        player.sendMessage(messageService.getMessage("land.stats.for_sale").replace("{count}", String.valueOf(forSale)));
    }

    /**
     * Annule la session de création en cours
     */
    private void cancelSession(Player player) {
        // Both maps are cleared together, so one cancel ends every session the player has,
        // whichever kind it is.
        LandCreationSession session = activeSessions.remove(player.getUniqueId());
        LandPlayerCreationSession playerSession = activePlayerSessions.remove(player.getUniqueId());

        // When both sessions existed, both previews are removed but only the regular-session
        // message is sent.
        if (session != null) {
            // Nettoyer les barrières de prévisualisation (et celles d'une session pour un joueur ouverte en même temps)
            session.removePreviewFences();
            if (playerSession != null) {
                playerSession.removePreviewFences();
            }
            player.sendMessage(messageService != null ? messageService.getMessage("land.creation.cancelled") : "§c✗ Création de parcelle annulée.");
        } else if (playerSession != null) {
            // Nettoyer les barrières de prévisualisation
            playerSession.removePreviewFences();
            player.sendMessage(messageService != null ? messageService.getMessage("land.player.creation_cancelled") : "§c✗ Création de parcelle pour joueur annulée.");
        } else {
            player.sendMessage(messageService != null ? messageService.getMessage("land.command.no_session") : "§7Vous n'étiez pas en train de créer une parcelle.");
        }
    }

    /**
     * Liste toutes les parcelles
     * @param filter Filtre optionnel: "vendu", "disponible", "owned", "available" ou null pour tout afficher
     */
    private void listLands(Player player, String filter) {
        // The full collection is read first. Filtering happens only after the empty check.
        Collection<Land> lands = landManager.getAllLands();

        // With no lands at all this returns before the filter is read. "/land list xyz" then
        // reports no lands rather than an invalid filter.
        if (lands.isEmpty()) {
            player.sendMessage(messageService != null ? messageService.getMessage("land.command.no_lands") : "§7Aucune parcelle n'a été créée.");
            return;
        }

        // Appliquer le filtre si spécifié
        if (filter != null) {
            // French and English aliases are accepted in any case. For example, "Vendues" and
            // "owned" both select owned lands.
            switch (filter.toLowerCase()) {
                case "vendu":
                case "vendues":
                case "owned":
                    // The filtered stream result replaces the local variable, so the rest of the
                    // method works only on the matching lands.
                    lands = lands.stream().filter(Land::isOwned).toList();
                    break;
                case "disponible":
                case "disponibles":
                case "available":
                case "vente":
                    lands = lands.stream().filter(land -> !land.isOwned()).toList();
                    break;
                default:
                    // An unrecognized filter stops the listing after this message, and no header
                    // is sent.
                    player.sendMessage(messageService != null ? messageService.getMessage("land.list.invalid_filter") : "§cFiltre invalide. Utilisez: vendu, disponible");
                    return;
            }
        }

        // Vérifier si la liste filtrée est vide
        if (lands.isEmpty()) {
            // Only the fallback text shows the filter, for example " (vendu)".
            String filterText = filter != null ? " (" + filter + ")" : "";
            player.sendMessage(messageService != null ? messageService.getMessage("land.list.no_results") : "§7Aucune parcelle trouvée" + filterText + ".");
            return;
        }

        // The header echoes the filter as typed, upper-cased. "/land list Vendu" gives "PARCELLES
        // (VENDU)".
        String headerText = filter != null ? "PARCELLES (" + filter.toUpperCase() + ")" : "LISTE DES PARCELLES";
        String headerMsg = messageService != null ? messageService.getMessage("land.command.list_header").replace("{title}", headerText) : "§6§l═══ " + headerText + " ═══";
        player.sendMessage(headerMsg);

        // The filtering hint and the blank line appear only on the unfiltered list.
        if (filter == null) {
            player.sendMessage(messageService != null ? messageService.getMessage("land.list.usage_hint") : "§7§o/land list [vendu|disponible] pour filtrer");
            player.sendMessage("");
        }

        for (Land land : lands) {
            // Owned lands show their owner's name in the status, and unowned lands show the
            // for-sale marker.
            String status = land.isOwned()
                    ? (messageService != null ? messageService.getMessage("land.list.status_owned").replace("{owner}", land.getOwnerName()) : "§a✓ " + land.getOwnerName())
                    : (messageService != null ? messageService.getMessage("land.list.status_for_sale") : "§e⚫ À vendre");

            // The %.0f format rounds the price to a whole number, so 1499.6 is shown as 1500.
            String itemMsg = messageService != null
                    ? messageService.getMessage("land.list.item_format")
                    .replace("{id}", String.valueOf(land.getId()))
                    .replace("{size}", land.getSizeString())
                    .replace("{world}", land.getWorldName())
                    .replace("{price}", String.format("%.0f", land.getPrice()))
                    .replace("{status}", status)
                    : String.format("§f#%d §7- %s §7(%s) - §f%.0f§e$ §7- %s",
                            land.getId(),
                            land.getSizeString(),
                            land.getWorldName(),
                            land.getPrice(),
                            status);
            player.sendMessage(itemMsg);
        }

        player.sendMessage("");
        // The total counts the filtered lands, not every land on the server.
        String countMsg = messageService != null ? messageService.getMessage("land.list.count_total").replace("{count}", String.valueOf(lands.size())) : "§7Total: §f" + lands.size() + " parcelle(s)";
        player.sendMessage(countMsg);
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.separator_short") : "\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    /**
     * Supprime une parcelle par ID
     */
    private void deleteLand(Player player, String idStr) {
        try {
            // A non-numeric id throws NumberFormatException here, which the catch at the end turns
            // into the invalid-id message.
            int id = Integer.parseInt(idStr);
            Land land = landManager.getLandById(id);

            // Looking the land up first separates an unknown id from a deletion that the manager
            // reports as failed.
            if (land == null) {
                player.sendMessage(messageService != null ? messageService.getMessage("land.command.land_not_found").replace("{id}", String.valueOf(id)) : "§cParcelle #" + id + " non trouvée.");
                return;
            }

            // The manager's boolean result alone decides between the success and the error
            // message.
            if (landManager.deleteLand(id)) {
                player.sendMessage(messageService != null ? messageService.getMessage("land.purchase.delete_success").replace("{id}", String.valueOf(id)) : "§a✓ Parcelle #" + id + " supprimée.");
            } else {
                player.sendMessage(messageService != null ? messageService.getMessage("land.command.delete_error") : "§cErreur lors de la suppression.");
            }

        } catch (NumberFormatException e) {
            player.sendMessage(messageService != null ? messageService.getMessage("land.command.invalid_id").replace("{id}", idStr) : "§cID invalide: " + idStr);
        }
    }

    /**
     * Affiche les infos de la parcelle à la position du joueur
     */
    private void showLandInfo(Player player) {
        // Uses the player's current location. Null means they are not standing inside any land.
        Land land = landManager.getLandAt(player.getLocation());

        if (land == null) {
            player.sendMessage(messageService != null ? messageService.getMessage("land.command.not_on_land") : "§7Vous n'êtes pas sur une parcelle.");
            return;
        }

        String headerMsg = messageService != null ? messageService.getMessage("land.command.info_header").replace("{id}", String.valueOf(land.getId())) : "§6§l═══ INFO PARCELLE #" + land.getId() + " ═══";
        player.sendMessage(headerMsg);

        // Shows the size string together with the numeric area in blocks squared.
        String sizeMsg = messageService != null ? messageService.getMessage("land.command.info_size").replace("{size}", land.getSizeString()).replace("{area}", String.valueOf(land.getArea())) : "§7Taille: §f" + land.getSizeString() + " §7(" + land.getArea() + " blocs²)";
        player.sendMessage(sizeMsg);

        String worldMsg = messageService != null ? messageService.getMessage("land.command.info_world").replace("{world}", land.getWorldName()) : "§7Monde: §f" + land.getWorldName();
        player.sendMessage(worldMsg);

        // The min and max X/Z corners describe the rectangle whatever order the corners were
        // clicked in.
        String coordsMsg = messageService != null
                ? messageService.getMessage("land.command.info_coordinates")
                .replace("{x1}", String.valueOf(land.getMinX()))
                .replace("{z1}", String.valueOf(land.getMinZ()))
                .replace("{x2}", String.valueOf(land.getMaxX()))
                .replace("{z2}", String.valueOf(land.getMaxZ()))
                : "§7Coordonnées: §f" + land.getMinX() + "," + land.getMinZ() + " §7à §f" + land.getMaxX() + "," + land.getMaxZ();
        player.sendMessage(coordsMsg);

        String heightMsg = messageService != null
                ? messageService.getMessage("land.command.info_height")
                .replace("{minY}", String.valueOf(land.getMinY()))
                .replace("{maxY}", String.valueOf(land.getMaxY()))
                : "§7Hauteur: §fY " + land.getMinY() + " à " + land.getMaxY();
        player.sendMessage(heightMsg);

        // The price is rounded like the list view. The currency placeholder is always filled with
        // "$".
        String priceMsg = messageService != null
                ? messageService.getMessage("land.command.info_price")
                .replace("{price}", String.format("%.0f", land.getPrice()))
                .replace("{currency}", "$")
                : "§7Prix: §f" + String.format("%.0f", land.getPrice()) + "§e$";
        player.sendMessage(priceMsg);

        // The owner line is shown only for owned lands, and other lands get the for-sale status.
        if (land.isOwned()) {
            String ownerMsg = messageService != null ? messageService.getMessage("land.command.info_owner").replace("{owner}", land.getOwnerName()) : "§7Propriétaire: §a" + land.getOwnerName();
            player.sendMessage(ownerMsg);
        } else {
            player.sendMessage(messageService != null ? messageService.getMessage("land.command.info_for_sale") : "§7Statut: §eÀ vendre");
        }

        // Closes the info block with the footer key, or the fallback separator.
        player.sendMessage(messageService != null ? messageService.getMessage("land.command.info_footer") : "\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    /**
     * Récupère la session de création active d'un joueur
     */
    public LandCreationSession getSession(UUID playerUUID) {
        // Returns null when the player has no regular session. Player-targeted sessions are kept
        // separately and fetched with getPlayerSession.
        return activeSessions.get(playerUUID);
    }

    /**
     * Vérifie si un joueur a une session active
     */
    public boolean hasActiveSession(UUID playerUUID) {
        // Checks only regular creation sessions, not the player-targeted ones.
        return activeSessions.containsKey(playerUUID);
    }

    /**
     * Démarre une session de création de parcelle pour un joueur spécifique
     */
    private void startPlayerCreationSession(Player admin, String targetPlayerName) {
        // Vérifier que le joueur cible existe
        Player targetPlayer = Bukkit.getPlayerExact(targetPlayerName);
        // The target is accepted if it is online under that exact name, or known to the server as
        // having played before. Otherwise the admin gets a not-found message and no session is
        // created.
        if (targetPlayer == null && !Bukkit.getOfflinePlayer(targetPlayerName).hasPlayedBefore()) {
            admin.sendMessage(messageService != null ? messageService.getMessage("land.player.player_not_found").replace("{player}", targetPlayerName) : "§cLe joueur '" + targetPlayerName + "' n'existe pas ou n'a jamais joué sur le serveur.");
            return;
        }

        // Créer la session
        LandPlayerCreationSession session = new LandPlayerCreationSession(admin, targetPlayerName);
        // The session is keyed by the admin's UUID, not the target's, because the admin is the one
        // who clicks the corners. put replaces any earlier player session this admin had.
        activePlayerSessions.put(admin.getUniqueId(), session);

        admin.sendMessage(messageService != null ? messageService.getMessage("land.command.separator") : "\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.player.title") : "§e§l   🎁 CRÉER PARCELLE POUR JOUEUR 🎁");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.command.separator") : "\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        admin.sendMessage("");
        String recipientMsg = messageService != null ? messageService.getMessage("land.player.recipient").replace("{player}", targetPlayerName) : "§7Destinataire: §e" + targetPlayerName;
        admin.sendMessage(recipientMsg);
        admin.sendMessage(messageService != null ? messageService.getMessage("land.player.auto_assign") : "§7Cette parcelle sera automatiquement assignée au joueur.");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.player.no_barriers") : "§7Aucune barrière ni panneau ne sera placé.");
        admin.sendMessage("");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.player.how_to") : "§7Comment créer la parcelle :");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.player.instruction_corner1") : "§f1. §7Clic droit sur le §fpremier coin §7du rectangle");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.player.instruction_corner2") : "§f2. §7Clic droit sur le §fcoin opposé §7(diagonal)");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.player.step3") : "§f3. §7Tapez §f/land confirm §7pour finaliser");
        admin.sendMessage("");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.creation.cancel_hint") : "§c» Shift+Clic droit §7ou §c/land cancel §7pour annuler");
        admin.sendMessage(messageService != null ? messageService.getMessage("land.command.separator") : "\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        admin.sendMessage("");
        // As with regular sessions, the session object supplies the initial progress and
        // instruction lines.
        admin.sendMessage(session.getProgressMessage(messageService));
        admin.sendMessage(session.getInstructions(messageService));
    }

    /**
     * Vérifie que la session pour joueur est complète et annonce la confirmation
     */
    private void confirmPlayerLand(Player admin) {
        // Looks up the admin's player-targeted session; a regular session does not count here.
        LandPlayerCreationSession session = activePlayerSessions.get(admin.getUniqueId());

        if (session == null) {
            admin.sendMessage(messageService != null ? messageService.getMessage("land.player.no_session") : "§cVous n'avez pas de session de création de parcelle pour joueur en cours.");
            return;
        }

        // Until both corners are set, the admin is reminded of the missing step and the method
        // stops.
        if (!session.isCompleted()) {
            admin.sendMessage(messageService != null ? messageService.getMessage("land.player.incomplete") : "§cVous devez d'abord définir les deux coins de la parcelle.");
            admin.sendMessage(session.getInstructions(messageService));
            return;
        }

        // This method only sends the confirmation notice. It neither creates the land nor removes
        // the session from the map.
        String confirmingMsg = messageService != null ? messageService.getMessage("land.player.confirming").replace("{player}", session.getTargetPlayerName()) : "§aConfirmation de création de parcelle pour §e" + session.getTargetPlayerName() + "§a...";
        admin.sendMessage(confirmingMsg);
    }

    /**
     * Récupère une session de création pour joueur spécifique
     */
    public LandPlayerCreationSession getPlayerSession(UUID playerUUID) {
        // Returns null when the admin has no player-targeted session.
        return activePlayerSessions.get(playerUUID);
    }

    /**
     * Vérifie si un joueur a une session pour joueur active
     */
    public boolean hasActivePlayerSession(UUID playerUUID) {
        // Checks only activePlayerSessions, independently of activeSessions.
        return activePlayerSessions.containsKey(playerUUID);
    }

    /**
     * Supprime une session de création pour joueur spécifique
     */
    public void removePlayerSession(UUID playerUUID) {
        // Removes the map entry only. Preview fences are not touched here, unlike in
        // cancelSession.
        activePlayerSessions.remove(playerUUID);
    }

    /**
     * Supprime une session de création
     */
    public void removeSession(UUID playerUUID) {
        // Removes the map entry only, with no preview cleanup or message to the player.
        activeSessions.remove(playerUUID);
    }

    /**
     * Exposes the manager so other classes holding this command can reach the land data.
     */
    public LandManager getLandManager() {
        return landManager;
    }
}
