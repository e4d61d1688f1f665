/*
 * Handles the collect command. It refuses senders that are not players, stops with a message when
 * the player has nothing pending, and otherwise asks
 * OfflineTransactionManager.collectPendingTransactions to deliver. The manager delivers on the
 * main thread.
 */
package fr.elrelia.shop;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.i18n.MessageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Commande /shop collect pour récupérer les achats en attente
 */
public class ShopCollectCommand implements CommandExecutor {
    
    private final ElreLiaPlugin plugin;
    private final OfflineTransactionManager transactionManager;
    private final MessageService messageService;
    
    public ShopCollectCommand(ElreLiaPlugin plugin, OfflineTransactionManager transactionManager, MessageService messageService) {
        this.plugin = plugin;
        this.transactionManager = transactionManager;
        this.messageService = messageService;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageService.getMessage("shop.collect.player_only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        // Vérifier s'il y a des transactions en attente
        int pendingCount = transactionManager.getPendingTransactionsCount(player.getName());
        
        // The count matches names case-insensitively and counts only unprocessed records, so
        // records that were already delivered are never collected again.
        if (pendingCount == 0) {
            player.sendMessage(messageService.getMessage("shop.collect.no_pending"));
            return true;
        }
        
        // Forcer la livraison des transactions
        transactionManager.collectPendingTransactions(player);
        
        // Returning true on every path keeps Bukkit from printing the command's usage text.
        return true;
    }
}
