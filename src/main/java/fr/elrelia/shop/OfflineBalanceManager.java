package fr.elrelia.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import fr.elrelia.ElreLiaPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps a last-known Vault balance per player, keyed by lowercase name, so balances can be checked
 * and charged while players are offline. The cache is stored as JSON in the plugin data folder.
 */
public class OfflineBalanceManager implements Listener {
    private final ElreLiaPlugin plugin;
    private final Economy economy;
    private final Logger logger;
    private final File balanceFile;

    // Structure pour stocker les balances
    private static class BalanceEntry {
        public double balance;
        public LocalDateTime lastUpdate;

        public BalanceEntry(double balance, LocalDateTime lastUpdate) {
            this.balance = balance;
            this.lastUpdate = lastUpdate;
        }
    }

    private final Map<String, BalanceEntry> cachedBalances;
    private final Gson gson;

    public OfflineBalanceManager(ElreLiaPlugin plugin, Economy economy) {
        this.plugin = plugin;
        this.economy = economy;
        this.logger = plugin.getLogger();
        this.balanceFile = new File(plugin.getDataFolder(), "offline_balances.json");
        // Concurrent map because the save and cleanup timers read and change it off the main
        // thread.
        this.cachedBalances = new ConcurrentHashMap<>();
        this.gson = createGson();

        // Enregistrer l'écouteur d'événements
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Charger les balances existantes
        loadBalances();

        // Planifier le nettoyage périodique (toutes les 6 heures en async)
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupOldBalances, 6 * 3600 * 20L, 6 * 3600 * 20L); // 6 heures

        // Planifier la sauvegarde périodique (toutes les 5 minutes)
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::saveBalances, 5 * 60 * 20, 5 * 60 * 20); // 5 minutes

        logger.info("OfflineBalanceManager initialized with " + cachedBalances.size() + " cached balances");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Stocker la balance quand le joueur se déconnecte
        updatePlayerBalance(player.getName());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Mettre à jour la balance quand le joueur se connecte
        updatePlayerBalance(player.getName());
    }

    /**
     * On any error it only logs, and the previous cache entry stays as it was.
     */
    public void updatePlayerBalance(String playerName) {
        try {
            // Utiliser un OfflinePlayer pour récupérer la balance même si le joueur part
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            double balance = economy.getBalance(offlinePlayer);
            cachedBalances.put(playerName.toLowerCase(), new BalanceEntry(balance, LocalDateTime.now()));
        } catch (Exception e) {
            logger.warning("Error updating balance for player " + playerName + ": " + e.getMessage());
        }
    }

    /**
     * Online players always get the live Vault balance. Offline players get the cached value when
     * it is under 7 days old, otherwise Vault. If that Vault call throws, the result is 0.0.
     */
    public double getPlayerBalance(String playerName) {
        // D'abord, essayer de récupérer depuis le joueur s'il est connecté
        Player player = Bukkit.getPlayer(playerName);
        if (player != null) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            return economy.getBalance(offlinePlayer);
        }

        // Si le joueur n'est pas connecté, vérifier le cache
        BalanceEntry entry = cachedBalances.get(playerName.toLowerCase());
        if (entry != null) {
            // Vérifier si la donnée n'est pas trop vieille (> 7 jours)
            LocalDateTime oneWeekAgo = LocalDateTime.now().minusDays(7);
            if (entry.lastUpdate.isAfter(oneWeekAgo)) {
                return entry.balance;
            }
        }

        // En dernier recours, essayer de récupérer depuis Vault même si le joueur n'est pas connecté
        try {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            return economy.getBalance(offlinePlayer);
        } catch (Exception e) {
            logger.warning("Error getting balance for offline player " + playerName + ": " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Online: Vault decides, and the cache is refreshed only on success. Offline: a cached entry
     * must cover the amount, whatever its age; with no entry, Vault alone decides.
     */
    public boolean withdrawPlayer(String playerName, double amount) {
        // D'abord, essayer de retirer depuis le joueur s'il est connecté
        Player player = Bukkit.getPlayer(playerName);
        if (player != null) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            EconomyResponse response = economy.withdrawPlayer(offlinePlayer, amount);
            if (response.transactionSuccess()) {
                // Mettre à jour le cache après le retrait
                updatePlayerBalance(playerName);
                return true;
            }
            return false;
        }

        // Si le joueur n'est pas connecté, vérifier le cache (sans cache, Vault décide) et retirer depuis Vault
        BalanceEntry entry = cachedBalances.get(playerName.toLowerCase());
        if (entry == null || entry.balance >= amount) {
            // Retirer dans Vault : sans retrait accepté, rien n'est payé
            try {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
                if (!economy.withdrawPlayer(offlinePlayer, amount).transactionSuccess()) {
                    return false;
                }
            } catch (Exception e) {
                logger.warning("Error updating economy balance for offline player " + playerName + ": " + e.getMessage());
                return false;
            }

            // Mettre à jour notre cache
            if (entry != null) {
                // The cache is adjusted locally instead of re-read, e.g. cached 100 minus 30
                // leaves 70.
                entry.balance -= amount;
                entry.lastUpdate = LocalDateTime.now();
            }
            return true;
        }

        return false;
    }

    public boolean hasCachedBalance(String playerName) {
        BalanceEntry entry = cachedBalances.get(playerName.toLowerCase());
        if (entry == null) return false;

        // Vérifier si la donnée n'est pas trop vieille (> 7 jours)
        LocalDateTime oneWeekAgo = LocalDateTime.now().minusDays(7);
        return entry.lastUpdate.isAfter(oneWeekAgo);
    }

    /**
     * Returns -1 when there is no entry. Hours are truncated, so 90 minutes gives 1.
     */
    public long getBalanceAgeHours(String playerName) {
        BalanceEntry entry = cachedBalances.get(playerName.toLowerCase());
        if (entry == null) return -1;

        return Duration.between(entry.lastUpdate, LocalDateTime.now()).toHours();
    }

    /**
     * Runs on the async timer and on shutdown. It rewrites the whole file each time; an
     * IOException is only logged and the cache is kept.
     */
    private void saveBalances() {
        try {
            // Assurer que le dossier existe
            if (!balanceFile.getParentFile().exists()) {
                balanceFile.getParentFile().mkdirs();
            }

            // Sauvegarder le cache des balances
            try (FileWriter writer = new FileWriter(balanceFile)) {
                gson.toJson(cachedBalances, writer);
            }
        } catch (IOException e) {
            logger.severe("Error saving offline balances: " + e.getMessage());
        }
    }

    /**
     * A missing or blank file leaves the cache empty. Malformed JSON is logged and ignored. Loaded
     * entries are merged into the cache, not swapped in.
     */
    private void loadBalances() {
        try {
            if (!balanceFile.exists()) {
                return; // Pas de fichier, c'est normal
            }

            // Vérifier que le fichier n'est pas vide
            String content = Files.readString(balanceFile.toPath()).trim();
            if (content.isEmpty()) {
                return; // Fichier vide, pas d'erreur
            }

            // Charger le cache des balances
            Type mapType = new TypeToken<Map<String, BalanceEntry>>(){}.getType();
            Map<String, BalanceEntry> loaded = gson.fromJson(content, mapType);
            if (loaded != null) {
                cachedBalances.putAll(loaded);
            }
        } catch (IOException | JsonSyntaxException e) {
            logger.severe("Error loading offline balances: " + e.getMessage());
        }
    }

    private static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                .create();
    }

    /**
     * Stored as an ISO local date-time with no zone, so times are read back against the server's
     * local clock.
     */
    private static class LocalDateTimeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {
        private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

        @Override
        public JsonElement serialize(LocalDateTime src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.format(FORMATTER));
        }

        @Override
        public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return LocalDateTime.parse(json.getAsString(), FORMATTER);
        }
    }

    /**
     * Entries between 7 and 30 days old stay cached but are ignored by getPlayerBalance and
     * hasCachedBalance. The file is rewritten only when something was removed.
     */
    private void cleanupOldBalances() {
        // Nettoyer les balances plus vieilles de 30 jours
        LocalDateTime oneMonthAgo = LocalDateTime.now().minusDays(30);

        boolean removed = cachedBalances.entrySet().removeIf(entry -> entry.getValue().lastUpdate.isBefore(oneMonthAgo));

        if (removed) {
            saveBalances();
            logger.info("Cleaned up old cached balances");
        }
    }

    /**
     * Writes the cache one last time.
     */
    public void shutdown() {
        saveBalances();
    }

    public int getCachedBalanceCount() {
        return cachedBalances.size();
    }
}
