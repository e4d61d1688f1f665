/*
 * Runs the menu command: for a player whose first argument is "item" (any case) it adds a compass
 * menu item to their inventory and sends two chat lines, otherwise it opens the custom inventory
 * through CustomInventoryManager. Non-player senders only get a message. Every branch returns
 * true, so Bukkit never prints the command's usage text.
 */
package fr.elrelia.inventory;

import fr.elrelia.i18n.MessageService;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MenuCommand implements CommandExecutor {

    private final CustomInventoryManager inventoryManager;
    private final MessageService messageService;

    public MenuCommand(CustomInventoryManager inventoryManager, MessageService messageService) {
        this.inventoryManager = inventoryManager;
        this.messageService = messageService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only args[0] is read; any further arguments are ignored, and any first argument other
        // than "item" opens the inventory.
        if (sender instanceof Player player) {
            // Vérifier si c'est pour créer l'item menu
            if (args.length > 0 && args[0].equalsIgnoreCase("item")) {
                // Créer l'item menu dans l'inventaire du joueur
                ItemStack menuItem = createMenuItem();
                player.getInventory().addItem(menuItem);
                // Utiliser le MessageService pour récupérer les messages
                String receivedMsg = messageService != null ? 
                    messageService.getMessage("register.menu_item_received") : 
                    "§a✓ Vous avez reçu l'item Menu !";
                // Each text falls back to a built-in French string when the command was built with
                // a null MessageService, so it still works without one.
                String instructionMsg = messageService != null ?
                    messageService.getMessage("register.menu_rightclick") :
                    "§7Faites un clic-droit avec pour ouvrir l'inventaire personnalisé";
                    
                player.sendMessage(receivedMsg);
                player.sendMessage(instructionMsg);
            } else {
                // Ouvrir l'inventaire personnalisé
                inventoryManager.openCustomInventory(player);
            }
            return true;
        } else {
            // Same fallback as for players; nothing is opened or given to a console or other
            // non-player sender.
            String playerOnlyMsg = messageService != null ?
                messageService.getMessage("menu.command.player_only") :
                "§cCette commande ne peut être utilisée que par un joueur !";
            sender.sendMessage(playerOnlyMsg);
            return true;
        }
    }
    
    /**
     * Crée l'item menu à donner au joueur
     */
    private ItemStack createMenuItem() {
        // A compass whose name and five lore lines come from messages or from the fallback
        // strings.
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Utiliser le MessageService pour récupérer le nom et la description
            String displayName = messageService != null ? 
                messageService.getMessage("menu.display_name") : "§6§lMenu Principal";
            meta.setDisplayName(displayName);
            
            // Arrays.asList gives a fixed list of five lines; the empty string is a blank spacer
            // before the usage hint.
            meta.setLore(Arrays.asList(
                messageService != null ? messageService.getMessage("menu.item.lore_1") : "§7Clic-droit pour ouvrir",
                messageService != null ? messageService.getMessage("menu.item.lore_2") : "§7votre inventaire avec des", 
                messageService != null ? messageService.getMessage("menu.item.lore_3") : "§7options supplementaires !",
                "",
                messageService != null ? messageService.getMessage("menu.item.lore_use") : "§e▶ Clic-droit pour utiliser"
            ));
            item.setItemMeta(meta);
        }
        return item;
    }
}
