package fr.elrelia.shop;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.i18n.MessageService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Gère les transactions en attente pour les joueurs hors ligne
 */
public class OfflineTransactionManager implements Listener {
    
    private final ElreLiaPlugin plugin;
    private final MessageService messageService;
    private final Logger logger;
    private final File transactionsFile;
    /**
     * A concurrent queue because it is read and changed both on the main thread and from async
     * tasks (the join check and the hourly cleanup).
     */
    private final ConcurrentLinkedQueue<PendingTransaction> pendingTransactions;
    private final Gson gson;
    
    /**
     * Whether to check inventory space before delivering pending items.
     */
    private static final boolean CHECK_INVENTORY_ON_JOIN = true;
    
    /**
     * Registers itself for join events, loads the saved file, then schedules cleanup. 72000 ticks
     * at 20 ticks per second is 3600 seconds, so cleanup runs once an hour, first one hour after
     * start.
     */
    public OfflineTransactionManager(ElreLiaPlugin plugin, MessageService messageService) {
        this.plugin = plugin;
        this.messageService = messageService;
        this.logger = plugin.getLogger();
        this.transactionsFile = new File(plugin.getDataFolder(), "pending_transactions.json");
        this.pendingTransactions = new ConcurrentLinkedQueue<>();
        // Uses the shared Gson setup so LocalDateTime, Material and Enchantment values are written
        // and read as plain strings.
        this.gson = PendingTransaction.createGson();
        
        // Enregistrer l'listener
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        // Charger les transactions en attente
        loadTransactions();
        
        // Démarrer une tâche de nettoyage périodique
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupOldTransactions, 72000L, 72000L); // Toutes les heures
        
        // Log d'initialisation
        logger.info("OfflineTransactionManager initialized with " + pendingTransactions.size() + " pending transactions");
    }
    
    /**
     * Ajoute une transaction en attente pour un joueur hors ligne
     */
    public boolean addPendingTransaction(String playerName, String userId, ShopItem item, int quantity, double playerBalance) {
        try {
            // For example, a price of 2.5 and a quantity of 4 give 10.0.
            double totalPrice = item.getPrice() * quantity;
            
            // Vérifier si le joueur a assez d'argent
            if (playerBalance < totalPrice) {
                // Only compares the balance; no money is taken here. When it is too low, nothing
                // is queued or saved.
                return false;
            }
            
            PendingTransaction transaction = new PendingTransaction(playerName, userId, item, quantity);
            pendingTransactions.offer(transaction);
            
            logger.info("Added pending transaction for offline player " + playerName + ": " + 
                transaction.getDescription());
            
            // Sauvegarder immédiatement
            saveTransactions();
            
            return true;
        } catch (Exception e) {
            logger.severe("Error adding pending transaction: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * À la connexion: livre les achats en attente si l'inventaire a de la place, sinon notifie le joueur
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The join handler leaves the event thread at once; the count is read from the concurrent
        // queue off the main thread.
        Player player = event.getPlayer();
        
        // Vérifier les transactions en attente de façon asynchrone
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            checkAndNotifyPendingTransactions(player);
        });
    }
    
    /**
     * Vérifie les transactions en attente et notifie ou livre automatiquement selon l'espace inventaire
     */
    private void checkAndNotifyPendingTransactions(Player player) {
        String playerName = player.getName();
        int pendingCount = getPendingTransactionsCount(playerName);
        
        // With zero pending, nothing is scheduled and the player sees no message.
        if (pendingCount == 0) {
            return; // Pas de transactions, rien à faire
        }
        
        // Vérifier l'espace AVANT de livrer
        // Exécuter sur le thread principal pour accéder à l'inventaire
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Vérifier si le joueur a au moins un slot libre
            int firstEmptySlot = player.getInventory().firstEmpty();
            
            // firstEmpty() returns -1 when no slot is empty, even if some partial stacks could
            // still take items. In that case nothing is delivered and the player is only told to
            // use /shop collect.
            if (firstEmptySlot == -1) {
                // Inventaire plein = Ne PAS livrer, juste notifier
                logger.info("Player " + playerName + " has " + pendingCount + " pending transactions but inventory is full. " +
                    "Notifying to use /shop collect.");
                
                // Envoyer une notification au joueur
                String separator = messageService != null ? messageService.getMessage("transaction.delivery.separator") :
                    "§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━";
                // Each message falls back to a hard-coded French string when messageService is
                // null; the same pattern is used throughout.
                String inventoryFullMsg = messageService != null ? 
                    messageService.getMessage("shop.collect.inventory_full_on_join").replace("{count}", String.valueOf(pendingCount)) :
                    "§c⚠ Vous avez " + pendingCount + " achat(s) en attente mais votre inventaire est plein !";
                String useCommandMsg = messageService != null ? messageService.getMessage("shop.collect.use_command") :
                    "§eFaites de la place puis utilisez §6/shop collect §epour récupérer vos achats.";
                
                player.sendMessage(separator);
                player.sendMessage(inventoryFullMsg);
                player.sendMessage(useCommandMsg);
                player.sendMessage(separator);
            } else {
                // Espace disponible: livraison automatique
                processPendingTransactionsForPlayer(player, false);
            }
        });
    }
    
    /**
     * Force la livraison de toutes les transactions pour un joueur (commande /shop collect)
     */
    public void collectPendingTransactions(Player player) {
        // The manual flag makes an empty result still produce a "no pending" message.
        processPendingTransactionsForPlayer(player, true);
    }
    
    /**
     * Traite les transactions en attente d'un joueur (à la connexion ou via /shop collect)
     */
    public void processPendingTransactionsForPlayer(Player player, boolean isManualCollect) {
        // Transactions are matched by player name, ignoring case, not by UUID.
        String playerName = player.getName();
        List<PendingTransaction> playerTransactions = new ArrayList<>();
        
        // Récupérer toutes les transactions non traitées pour ce joueur
        for (PendingTransaction transaction : pendingTransactions) {
            // Delivered transactions stay in the queue until the 30-day cleanup, so they must be
            // skipped here.
            if (!transaction.isProcessed() && transaction.getPlayerName().equalsIgnoreCase(playerName)) {
                playerTransactions.add(transaction);
            }
        }
        
        // On join, an empty result stays silent; only /shop collect reports it.
        if (playerTransactions.isEmpty()) {
            if (isManualCollect) {
                String noItemsMsg = messageService != null ? messageService.getMessage("shop.collect.no_pending") :
                    "§7Vous n'avez aucun achat en attente.";
                player.sendMessage(noItemsMsg);
            }
            return; // Aucune transaction en attente
        }
        
        logger.info("Processing " + playerTransactions.size() + " pending transactions for player " + playerName + 
            (isManualCollect ? " (manual collect)" : " (auto on join)"));
        
        // Exécuter sur le thread principal car on va modifier l'inventaire
        if (Bukkit.isPrimaryThread()) {
            // The list is built before scheduling, so it stays fixed even if transactions are
            // added in between.
            processTransactionsInternal(player, playerTransactions, isManualCollect);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> {
                processTransactionsInternal(player, playerTransactions, isManualCollect);
            });
        }
    }

    /**
     * Logique interne de livraison des transactions (doit être appelée sur le thread principal)
     */
    private void processTransactionsInternal(Player player, List<PendingTransaction> playerTransactions, boolean isManualCollect) {
        int successCount = 0;
        int failCount = 0;
        int skippedDueToFullInventory = 0;
        
        // Traiter chaque transaction
        for (PendingTransaction transaction : playerTransactions) {
            // Vérifier l'espace disponible AVANT de tenter la livraison
            if (CHECK_INVENTORY_ON_JOIN) {
                // Checked before each transaction because earlier deliveries in the same loop can
                // fill the last slot. Once the inventory is full, each remaining transaction is
                // counted as skipped, not failed.
                int firstEmptySlot = player.getInventory().firstEmpty();
                
                if (firstEmptySlot == -1) {
                    // Inventaire plein = ne pas tenter la livraison, compter comme ignoré
                    skippedDueToFullInventory++;
                    continue;
                }
            }
            
            // Tenter la livraison
            if (processTransaction(player, transaction)) {
                // Only a full delivery marks the transaction as processed; failed or skipped ones
                // stay pending for the next join or /shop collect.
                transaction.markAsProcessed();
                successCount++;
            } else {
                failCount++;
            }
        }
        
        // Envoyer un message récapitulatif si des transactions ont été traitées
        if (successCount > 0) {
            // The summary appears only when at least one item was delivered in this batch.
            String separator = messageService != null ? messageService.getMessage("transaction.delivery.separator") :
                "§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━";
            String header = messageService != null ? messageService.getMessage("transaction.delivery.header") :
                "§a✓ §lLivraison WebShop";
            String intro = messageService != null ? messageService.getMessage("transaction.delivery.intro") :
                "§7Vos achats effectués hors ligne ont été livrés:";
            
            player.sendMessage(separator);
            player.sendMessage(header);
            player.sendMessage(intro);
            
            // Lister les items livrés
            for (PendingTransaction transaction : playerTransactions) {
                // Lists only the entries of this batch that were delivered just now.
                if (transaction.isProcessed()) {
                    // Shows the local purchase time as day/month and hours:minutes, for example
                    // "07/03 14:05".
                    String timeStr = transaction.getPurchaseTime().format(
                        DateTimeFormatter.ofPattern("dd/MM HH:mm"));
                    String itemMsg = messageService != null ?
                        messageService.getMessage("transaction.delivery_item")
                            .replace("{description}", transaction.getDescription())
                            .replace("{time}", timeStr) :
                        "§f• §e" + transaction.getDescription() + " §7(" + timeStr + ")";
                    player.sendMessage(itemMsg);
                }
            }
            
            // Si certaines transactions ont échoué ou ont été ignorées (inventaire plein)
            if (failCount > 0 || skippedDueToFullInventory > 0) {
                // For example, 1 failure and 2 skips report 3 remaining.
                int remainingCount = failCount + skippedDueToFullInventory;
                String failMsg = messageService != null ? 
                    messageService.getMessage("shop.collect.remaining_items").replace("{count}", String.valueOf(remainingCount)) :
                    "§c⚠ " + remainingCount + " article(s) n'ont pas pu être livrés (inventaire plein).";
                player.sendMessage(failMsg);
                
                // Indiquer comment récupérer le reste
                String useCommandMsg = messageService != null ? 
                    messageService.getMessage("shop.collect.use_command") :
                    "§eFaites de la place puis utilisez §6/shop collect §epour récupérer vos achats.";
                player.sendMessage(useCommandMsg);
            }
            
            player.sendMessage(separator);
        } else if (skippedDueToFullInventory > 0) {
            // Toutes les transactions restantes ont été ignorées car l'inventaire est plein
            String separator = messageService != null ? messageService.getMessage("transaction.delivery.separator") :
                "§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━";
            // Reached only when nothing was delivered. If every attempt failed and none was
            // skipped, the player gets no message at all.
            String inventoryFullMsg = messageService != null ?
                messageService.getMessage("shop.collect.inventory_full").replace("{count}", String.valueOf(skippedDueToFullInventory)) :
                "§c⚠ Impossible de livrer " + skippedDueToFullInventory + " article(s): votre inventaire est plein !";
            String useCommandMsg = messageService != null ? messageService.getMessage("shop.collect.use_command") :
                "§eFaites de la place puis utilisez §6/shop collect §epour récupérer vos achats.";
            
            player.sendMessage(separator);
            player.sendMessage(inventoryFullMsg);
            player.sendMessage(useCommandMsg);
            player.sendMessage(separator);
        }
        
        // Sauvegarder les modifications
        saveTransactions();
    }

    /**
     * Traite les transactions en attente d'un joueur comme une livraison automatique
     */
    public void processPendingTransactionsForPlayer(Player player) {
        // Same as an automatic delivery on join: there is no message when nothing is pending.
        processPendingTransactionsForPlayer(player, false);
    }

    
    /**
     * Returns true only when the whole purchased quantity ended up in the inventory. Any exception
     * returns false, so the transaction stays pending.
     */
    private boolean processTransaction(Player player, PendingTransaction transaction) {
        try {
            ShopItem shopItem = transaction.toShopItem();
            ItemStack itemStack = shopItem.toDeliverableItemStack();
            // The amount may exceed the item's max stack size; addItem spreads it over several
            // slots.
            itemStack.setAmount(transaction.getQuantity()); // Quantité achetée
            
            // Vérifier si l'inventaire a de l'espace avant de tenter la livraison
            if (player.getInventory().firstEmpty() == -1) {
                // Inventaire plein, tenter addItem pour vérifier ce qui ne rentre pas
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemStack);
                
                // Even with no empty slot, addItem can still merge into partial stacks. The
                // leftover map holds only what did not fit.
                if (!leftover.isEmpty()) {
                    // Items n'ont pas pu être donnés à cause du manque de place
                    logger.info("Inventory full for " + player.getName() + ", attempting automatic cleanup");
                    
                    // Calculer combien d'espace est nécessaire
                    int slotsNeeded = calculateSlotsNeeded(leftover);
                    
                    // Nettoyer automatiquement l'inventaire
                    int slotsFreed = InventoryCleaner.freeInventorySpace(player, slotsNeeded, messageService);
                    
                    // When the cleaner frees no slot, the transaction is left pending.
                    if (slotsFreed <= 0) {
                        logger.warning("Could not free any inventory space for " + player.getName());
                        return false;
                    }
                    
                    // Réessayer la livraison après nettoyage
                    HashMap<Integer, ItemStack> secondLeftover = player.getInventory().addItem(leftover.values().toArray(new ItemStack[0]));
                    
                    // secondLeftover.size() is the number of stacks that did not fit, not an item
                    // count.
                    if (!secondLeftover.isEmpty()) {
                        logger.warning("Could not fully deliver items to " + player.getName() + " even after cleanup - still " + 
                            secondLeftover.size() + " items left");
                        return false;
                    }
                }
            } else {
                // Inventaire a de l'espace, livraison normale ; si tout ne rentre pas, ce qui a été donné
                // est repris et l'achat reste en attente (/shopcollect)
                if (!InventoryCleaner.addAllOrNothing(player, itemStack)) {
                    return false;
                }
            }
            
            logger.info("Successfully processed transaction " + transaction.getTransactionId() + " for player " + player.getName());
            return true;
            
        } catch (Exception e) {
            logger.severe("Error processing transaction " + transaction.getTransactionId() + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Calcule le nombre de slots d'inventaire nécessaires pour livrer les items restants
     */
    private int calculateSlotsNeeded(HashMap<Integer, ItemStack> leftoverItems) {
        // Rounds up per stack. For example, 130 items with a max stack of 64 give (130 + 63) / 64
        // = 3 slots. An amount of 0 still counts 1, and an empty map returns 1.
        int slotsNeeded = 0;
        
        for (ItemStack item : leftoverItems.values()) {
            int maxStackSize = item.getMaxStackSize();
            int amount = item.getAmount();
            
            // Calculer combien de stacks sont nécessaires (au moins 1 par item)
            int fullStacks = (amount + maxStackSize - 1) / maxStackSize;
            slotsNeeded += Math.max(1, fullStacks);
        }
        
        // Au moins 1 slot
        return Math.max(slotsNeeded, 1);
    }
    
    /**
     * Obtient le nombre de transactions en attente pour un joueur
     */
    public int getPendingTransactionsCount(String playerName) {
        // Counts only undelivered transactions, matching names without case.
        return (int) pendingTransactions.stream()
            .filter(t -> !t.isProcessed() && t.getPlayerName().equalsIgnoreCase(playerName))
            .count();
    }
    
    /**
     * Obtient la valeur totale des transactions en attente pour un joueur
     */
    public double getPendingTransactionsValue(String playerName) {
        // Sums the totals stored at purchase time, not current shop prices.
        return pendingTransactions.stream()
            .filter(t -> !t.isProcessed() && t.getPlayerName().equalsIgnoreCase(playerName))
            .mapToDouble(PendingTransaction::getTotalPrice)
            .sum();
    }
    
    /**
     * Synchronized because saves come from both the main thread and the async cleanup. Each save
     * overwrites the whole file.
     */
    private synchronized void saveTransactions() {
        try {
            // Créer le répertoire si nécessaire
            if (!transactionsFile.getParentFile().exists()) {
                transactionsFile.getParentFile().mkdirs();
            }
            
            // Convertir en liste et sauvegarder
            List<PendingTransaction> transactionsList = new ArrayList<>(pendingTransactions);
            // The queue is copied into a list first; the file holds delivered entries too, until
            // cleanup removes them.
            try (FileWriter writer = new FileWriter(transactionsFile)) {
                gson.toJson(transactionsList, writer);
            }
            
        } catch (IOException e) {
            logger.severe("Error saving pending transactions: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * A missing file means an empty start. An empty file parses to null, so nothing is added.
     */
    private void loadTransactions() {
        try {
            if (!transactionsFile.exists()) {
                return; // Pas de fichier, c'est normal pour une première utilisation
            }
            
            try (FileReader reader = new FileReader(transactionsFile)) {
                Type listType = new TypeToken<List<PendingTransaction>>(){}.getType();
                List<PendingTransaction> transactions = gson.fromJson(reader, listType);
                
                if (transactions != null) {
                    pendingTransactions.addAll(transactions);
                }
            }
            
        } catch (IOException e) {
            logger.severe("Error loading pending transactions: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            logger.severe("Error parsing pending transactions file (possibly corrupted): " + e.getMessage());
            logger.warning("Backing up corrupted file and starting fresh...");
            
            // Backup the corrupted file
            if (transactionsFile.exists()) {
                File backupFile = new File(transactionsFile.getParentFile(), "pending_transactions_corrupted_" + 
                    System.currentTimeMillis() + ".json");
                transactionsFile.renameTo(backupFile);
                logger.info("Corrupted file backed up to: " + backupFile.getName());
            }
        }
    }
    
    /**
     * Removes only delivered transactions whose purchase time is over 30 days old. Undelivered
     * ones are never removed.
     */
    private void cleanupOldTransactions() {
        LocalDateTime cutoff = LocalDateTime.now().minusDays(30); // Garder 30 jours
        boolean removed = pendingTransactions.removeIf(t -> 
            t.isProcessed() && t.getPurchaseTime().isBefore(cutoff));
        
        // The file is rewritten only when something was removed.
        if (removed) {
            saveTransactions();
            logger.info("Cleaned up old processed transactions");
        }
    }
    
    /**
     * Obtient la liste de toutes les transactions en attente (pour les admins)
     */
    public List<PendingTransaction> getAllPendingTransactions() {
        // A new list, but it holds the same transaction objects as the queue.
        return new ArrayList<>(pendingTransactions);
    }
    
    /**
     * @param playerName Le nom du joueur
     * @param item L'item en shop
     * @param quantity La quantité
     * @param totalPrice Le prix total
     * @return true si la transaction a été créée avec succès
     */
    public boolean createPendingTransaction(String playerName, ShopItem item, int quantity, double totalPrice) {
        // No balance check is made here. The stored total is recomputed as item price × quantity;
        // totalPrice is used only in the log line.
        try {
            // Utiliser le playerName comme userId
            PendingTransaction transaction = new PendingTransaction(playerName, playerName, 
                item, quantity);
            pendingTransactions.add(transaction);
            saveTransactions();
            logger.info("Created pending transaction for " + playerName + ": " + quantity + "x " + 
                item.getDisplayName() + " for $" + totalPrice);
            return true;
        } catch (Exception e) {
            logger.severe("Error creating pending transaction for " + playerName + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Arrête le gestionnaire et sauvegarde les données
     */
    public void shutdown() {
        // Saves first, then cleanup saves again only if it removed entries.
        saveTransactions();
        cleanupOldTransactions();
    }
}
