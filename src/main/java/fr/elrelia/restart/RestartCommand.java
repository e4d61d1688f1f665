/*
 * Handles the restart command by checking the admin permission, turning the first argument into a
 * delay through RestartManager, asking the manager to schedule the restart and sending its reply
 * back to the sender. Each reply comes from the message service, or from built-in text when that
 * service is null.
 */
package fr.elrelia.restart;

import fr.elrelia.i18n.MessageService;

import java.time.Duration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class RestartCommand implements CommandExecutor {
    private final RestartManager restartManager;
    private final MessageService messageService;

    public RestartCommand(RestartManager restartManager, MessageService messageService) {
        this.restartManager = restartManager;
        this.messageService = messageService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("elrelia.admin")) {
            String permDenied = messageService != null ? messageService.getMessage("restart.command.permission_denied") : "§cPermission refusée";
            sender.sendMessage(permDenied);
            // Returning true even on refusal keeps Bukkit from also printing the command's
            // registered usage line.
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Only the first argument is read and any further ones are ignored; null means the text
        // could not be parsed.
        Duration delay = RestartManager.parseDuration(args[0]);
        if (delay == null) {
            String invalidDuration = messageService != null ? messageService.getMessage("restart.command.invalid_duration") : "§cDurée invalide. Exemples: /restart 5m, /restart 30s, /restart 1h";
            sender.sendMessage(invalidDuration);
            return true;
        }

        RestartManager.ScheduleResult result = restartManager.scheduleRestart(delay, sender);
        // The result message is sent whether or not scheduling succeeded, so the manager alone
        // decides the reply.
        sender.sendMessage(result.getMessage());

        return true;
    }

    private void sendUsage(CommandSender sender) {
        String usageMsg = messageService != null ? messageService.getMessage("restart.command.usage") : "§eUtilisation : /restart <durée>";
        String suffixesMsg = messageService != null ? messageService.getMessage("restart.command.suffixes") : "§eSuffixes supportés : s (secondes), m (minutes), h (heures), d (jours)";

        sender.sendMessage(usageMsg);
        sender.sendMessage(suffixesMsg);
    }
}
