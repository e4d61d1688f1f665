/*
 * Handles the register command: gives a player a freshly generated registration code and prints it
 * inside a framed block of chat lines. A code is made from the player's name via the code manager,
 * and then each line of the block is built. Each line is read from the message service by key when
 * that service is present, or otherwise taken from a built-in French default. The website address
 * comes from the plugin configuration. Senders that are not players get a single refusal line and
 * no code.
 */
package fr.elrelia.inventory;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.auth.PlayerCodeManager;
import fr.elrelia.i18n.MessageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {

    private final ElreLiaPlugin plugin;
    private final PlayerCodeManager playerCodeManager;
    private final MessageService messageService;

    public RegisterCommand(ElreLiaPlugin plugin, PlayerCodeManager playerCodeManager, MessageService messageService) {
        this.plugin = plugin;
        this.playerCodeManager = playerCodeManager;
        this.messageService = messageService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            // A new code is requested on every use of the command, before any text is built, and
            // the command arguments are ignored.
            String code = playerCodeManager.generateCode(player.getName());
            
            // Each line tests messageService separately, so a null service switches every line to
            // its hard-coded default rather than failing with a NullPointerException.
            String frameTop = messageService != null ? messageService.getMessage("register.code_frame_top") : "\u00a7a\u00a7l\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557";
            String codeTitle = messageService != null ? messageService.getMessage("register.code_title") : "§a§l║   CODE DE REGISTRATION   §a§l║";
            String frameBottom = messageService != null ? messageService.getMessage("register.code_frame_bottom") : "\u00a7a\u00a7l\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d";
            String codeDisplay = messageService != null ? messageService.getMessage("register.code_display").replace("{code}", code) : "§7Votre code de registration est : §b§l" + code;
            String codeValidity = messageService != null ? messageService.getMessage("register.code_validity") : "§7Ce code est valide pendant §e60 minutes§7.";
            String codeUsage = messageService != null ? messageService.getMessage("register.code_usage") : "§7Utilisez-le sur le site pour lier votre compte.";
            String codeWarning = messageService != null ? messageService.getMessage("register.code_warning") : "§c⚠ Ne partagez pas ce code avec d'autres joueurs !";
            // The configured "website.url" falls back to the literal default when the key is
            // absent, and it fills the {url} placeholder the same way the code fills {code}.
            String websiteUrl = plugin.getConfig().getString("website.url", "https://example.com");
            String codeWebsite = messageService != null ? messageService.getMessage("register.code_website").replace("{url}", websiteUrl) : "§7Site web : §b§n" + websiteUrl;
            
            player.sendMessage(frameTop);
            player.sendMessage(codeTitle);
            player.sendMessage(frameBottom);
            player.sendMessage("");
            player.sendMessage(codeDisplay);
            player.sendMessage("");
            player.sendMessage(codeValidity);
            player.sendMessage(codeUsage);
            player.sendMessage(codeWebsite);
            player.sendMessage("");
            player.sendMessage(codeWarning);
            
            return true;
        }
        
        String playerOnlyMsg = messageService != null ? messageService.getMessage("register.command.player_only") : "§cCette commande ne peut être utilisée que par un joueur !";
        sender.sendMessage(playerOnlyMsg);
        // Both branches return true, so Bukkit never answers with the command's usage text, even
        // for a refused sender.
        return true;
    }
}
