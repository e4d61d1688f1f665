/*
 * Handles /notifyunregistered. After a permission check it asks UnregisteredPlayerNotifier to
 * message every online player without a linked account, then reports the number reached back to
 * the sender. Each text comes from MessageService when one is present, with built-in French
 * fallbacks otherwise.
 */
package fr.elrelia.auth;

import fr.elrelia.i18n.MessageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Commande /notifyunregistered pour notifier tous les joueurs non enregistrés
 */
public class NotifyUnregisteredCommand implements CommandExecutor {
    
    private final UnregisteredPlayerNotifier notifier;
    private final MessageService messageService;
    
    public NotifyUnregisteredCommand(UnregisteredPlayerNotifier notifier, MessageService messageService) {
        this.notifier = notifier;
        this.messageService = messageService;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Vérifier la permission
        if (!sender.hasPermission("elrelia.notifyunregistered")) {
            // The denial returns true, marking the command as handled so Bukkit does not also
            // print the usage line.
            sender.sendMessage(messageService != null 
                ? messageService.getMessage("auth.notify.permission_denied") 
                : "§cVous n'avez pas la permission pour cette commande.");
            return true;
        }
        
        // Notifier tous les joueurs non enregistrés
        int notifiedCount = notifier.notifyAllUnregisteredPlayers();
        
        if (notifiedCount == 0) {
            sender.sendMessage(messageService != null 
                ? messageService.getMessage("auth.notify.no_players") 
                : "§eAucun joueur non enregistré n'est actuellement en ligne.");
        } else {
            String message = messageService != null 
                ? messageService.getMessage("auth.notify.sent_to") 
                : "§aMessage envoyé à {count} joueur(s) non enregistré(s).";
            // The {count} placeholder is replaced in whichever text was chosen; with 3 players the
            // fallback reads "Message envoyé à 3 joueur(s) non enregistré(s)."
            message = message.replace("{count}", String.valueOf(notifiedCount));
            sender.sendMessage(message);
        }
        
        // Always returns true, so Bukkit never shows the usage message, whatever the arguments.
        return true;
    }
}
