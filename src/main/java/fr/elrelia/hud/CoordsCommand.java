/*
 * Toggles the sender's coordinates line on the sidebar through HudManager. Non-player senders get
 * a refusal message instead, taken from the MessageService when one was supplied and otherwise
 * from a built-in French text.
 */
package fr.elrelia.hud;

import fr.elrelia.i18n.MessageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CoordsCommand implements CommandExecutor {
    
    private final HudManager hudManager;
    private final MessageService messageService;
    
    public CoordsCommand(HudManager hudManager, MessageService messageService) {
        this.hudManager = hudManager;
        this.messageService = messageService;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageService != null ? messageService.getMessage("coords.command.player_only") : "§cCette commande ne peut être utilisée que par un joueur!");
            return true;
        }
        
        // Activer/désactiver les coordonnées
        hudManager.toggleCoordinatesDisplay(player);
        
        // Returning true in both branches tells Bukkit the command was handled, so its usage text
        // is never shown.
        return true;
    }
}
