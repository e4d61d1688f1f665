package fr.elrelia.telemetry;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.plugins.InstalledPlugin;
import fr.elrelia.plugins.PluginRegistryService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Gestionnaire de télémétrie pour les plugins Minecraft
 */
public class TelemetryManager {
    
    private final JavaPlugin plugin;
    private final String serverId;
    private final String pluginVersion;
    /**
     * A concurrent queue because events are offered from main-thread tasks, from async report
     * tasks and from failed async sends that re-queue their batch.
     */
    private final Queue<TelemetryEvent> eventQueue;
    private final String telemetryServiceUrl;
    private final String authToken;
    
    private int sendTaskId = -1;
    private int pluginsReportTaskId = -1;
    private int playersReportTaskId = -1;
    
    // Configuration
    private static final int BATCH_SIZE = 10;
    /**
     * Intervals are converted to ticks at 20 ticks per second, so 30 s gives 600 ticks.
     */
    private static final long SEND_INTERVAL_SECONDS = 30;
    private static final long RETRY_INTERVAL_SECONDS = 60;
    private static final long PLUGINS_REPORT_INTERVAL_MINUTES = 60; // Envoyer l'état des plugins toutes les heures
    private static final long PLAYERS_REPORT_INTERVAL_SECONDS = 1200; // Envoyer la liste des joueurs toutes les 20 minutes
    
    /**
     * Initialise le gestionnaire de télémétrie
     * 
     * @param plugin Instance du plugin
     * @param telemetryServiceUrl URL du serveur de télémétrie
     * @param authToken Token d'authentification
     */
    public TelemetryManager(JavaPlugin plugin, String telemetryServiceUrl, String authToken) {
        this.plugin = plugin;
        // generateServerId reads the plugin config, so the plugin field must be assigned first.
        this.serverId = generateServerId();
        this.pluginVersion = plugin.getDescription().getVersion();
        this.telemetryServiceUrl = telemetryServiceUrl;
        this.authToken = authToken;
        this.eventQueue = new ConcurrentLinkedQueue<>();
    }
    
    /**
     * Génère ou récupère un ID unique pour ce serveur
     */
    private String generateServerId() {
        // Essayer de charger l'ID existant depuis la config
        String savedId = null;
        // Any error while reading falls through to generating a new ID instead of failing
        // construction.
        try {
            if (plugin.getConfig().contains("telemetry.server-id")) {
                savedId = plugin.getConfig().getString("telemetry.server-id");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Impossible de charger l'ID serveur depuis la config");
        }
        
        // A missing or empty saved ID counts as absent.
        if (savedId != null && !savedId.isEmpty()) {
            return savedId;
        }
        
        // Sinon, en générer un nouveau et le sauvegarder
        String newId = UUID.randomUUID().toString();
        // If saving fails, the new ID lasts only for this run and the next start produces a
        // different one.
        try {
            plugin.getConfig().set("telemetry.server-id", newId);
            plugin.saveConfig();
        } catch (Exception e) {
            plugin.getLogger().warning("Impossible de sauvegarder l'ID serveur");
        }
        
        return newId;
    }
    
    /**
     * Démarre le service de télémétrie
     */
    public void start() {
        // Démarrer la tâche de vérification périodique (toutes les 30 secondes)
        sendTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // An empty queue is skipped here, and sendBatch also returns early when it finds
            // nothing to send.
            if (!eventQueue.isEmpty()) {
                sendBatch();
            }
        }, SEND_INTERVAL_SECONDS * 20, SEND_INTERVAL_SECONDS * 20); // 600 ticks = 30 secondes
        
        // Envoyer un événement de démarrage
        recordEvent(TelemetryEvent.EventType.PLUGIN_ENABLE);
        
        // Planifier l'envoi régulier de l'état des plugins
        schedulePluginsReport();
        
        // Planifier l'envoi régulier de la liste des joueurs
        schedulePlayersReport();
    }
    
    /**
     * Planifie l'envoi régulier de l'état des plugins du serveur
     */
    private void schedulePluginsReport() {
        // Premier rapport après 2 minutes (2400 ticks), puis toutes les 60 minutes (72000 ticks)
        long initialDelayTicks = 2400; // 2 minutes
        // 60 × 60 × 20 = 72000 ticks between reports.
        long intervalTicks = PLUGINS_REPORT_INTERVAL_MINUTES * 60 * 20; // 60 minutes
        
        pluginsReportTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            try {
                // Récupérer la liste des plugins installés
                if (plugin instanceof ElreLiaPlugin) {
                    ElreLiaPlugin elreLiaPlugin = (ElreLiaPlugin) plugin;
                    PluginRegistryService registry = elreLiaPlugin.getPluginRegistryService();
                    if (registry != null) {
                        sendPluginsReport(registry.getAllInstalledPlugins());
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Error sending plugins report: " + e.getMessage());
            }
        }, initialDelayTicks, intervalTicks);
    }
    
    /**
     * Planifie l'envoi régulier de la liste des joueurs connectés
     */
    private void schedulePlayersReport() {
        // Premier rapport après 30 secondes (600 ticks), puis toutes les 20 minutes (24000 ticks)
        long initialDelayTicks = 600; // 30 secondes
        // 1200 × 20 = 24000 ticks between reports.
        long intervalTicks = PLAYERS_REPORT_INTERVAL_SECONDS * 20; // Convertir en ticks (20 ticks = 1 seconde)
        
        playersReportTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            try {
                sendPlayersReport();
            } catch (Exception e) {
                // Ne pas logger les erreurs de joueurs pour éviter le spam
                // L'erreur est silencieuse car ce n'est pas critique
            }
        }, initialDelayTicks, intervalTicks);
    }
    
    /**
     * Arrête le service de télémétrie
     */
    public void stop() {
        // -1 means the task was never scheduled, so calling stop before start cancels nothing.
        if (sendTaskId != -1) {
            Bukkit.getScheduler().cancelTask(sendTaskId);
        }
        if (pluginsReportTaskId != -1) {
            Bukkit.getScheduler().cancelTask(pluginsReportTaskId);
        }
        if (playersReportTaskId != -1) {
            Bukkit.getScheduler().cancelTask(playersReportTaskId);
        }
        
        // Envoyer un événement d'arrêt
        eventQueue.offer(new TelemetryEvent(TelemetryEvent.EventType.PLUGIN_DISABLE, serverId, pluginVersion));
        
        // Envoyer les événements restants directement : le plugin est déjà désactivé, le scheduler refuse
        List<TelemetryEvent> remaining = new ArrayList<>(eventQueue);
        eventQueue.clear();
        try {
            sendEventsToService(remaining);
        } catch (Exception e) {
            plugin.getLogger().warning("Last telemetry batch not sent: " + e.getMessage());
        }
    }
    
    /**
     * Enregistre un événement de télémétrie
     */
    public void recordEvent(TelemetryEvent.EventType eventType) {
        recordEvent(eventType, null);
    }
    
    /**
     * Enregistre un événement de télémétrie avec métadonnées
     */
    public void recordEvent(TelemetryEvent.EventType eventType, Map<String, String> metadata) {
        TelemetryEvent event = new TelemetryEvent(eventType, serverId, pluginVersion);
        
        if (metadata != null) {
            metadata.forEach(event::addMetadata);
        }
        
        eventQueue.offer(event);
        
        // Envoi immédiat si la queue est pleine
        if (eventQueue.size() >= BATCH_SIZE) {
            sendBatch();
        }
    }
    
    /**
     * Envoie un lot d'événements au serveur
     */
    private void sendBatch() {
        List<TelemetryEvent> batch = new ArrayList<>();
        
        // Récupérer les événements de la queue
        for (int i = 0; i < BATCH_SIZE && !eventQueue.isEmpty(); i++) {
            TelemetryEvent event = eventQueue.poll();
            if (event != null) {
                batch.add(event);
            }
        }
        
        if (batch.isEmpty()) {
            return;
        }
        
        // Envoyer de manière asynchrone
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                sendEventsToService(batch);
            } catch (Exception e) {
                // Niveau de log réduit si le service est injoignable
                if (e.getMessage() != null && e.getMessage().contains("Connection refused")) {
                    plugin.getLogger().fine("Service de télémétrie non disponible: " + e.getMessage());
                } else {
                    plugin.getLogger().warning("Erreur lors de l'envoi des événements de télémétrie: " + e.getMessage());
                }
                // Remettre les événements dans la queue pour nouvelle tentative, sauf s'ils sont refusés (HTTP 4xx)
                if (!String.valueOf(e.getMessage()).startsWith("HTTP 4")) {
                    batch.forEach(eventQueue::offer);
                }
            }
        });
    }
    
    /**
     * Envoie les événements au service de télémétrie
     */
    private void sendEventsToService(List<TelemetryEvent> events) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(telemetryServiceUrl + "/api/telemetry/events");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (authToken != null && !authToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
            }
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            // Construire le JSON
            String payload = buildPayload(events);
            
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            
            int responseCode = connection.getResponseCode();
            // Only 200 and 201 count as success; any other code, including 204, throws. The "HTTP
            // <code>" message format is what sendBatch inspects to drop 4xx replies.
            if (responseCode != 200 && responseCode != 201) {
                // Essayer de lire le message d'erreur depuis le stream d'erreur
                String errorMessage = "";
                // When no error body is available, the failure to read it is swallowed and the
                // message stays empty.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    errorMessage = response.toString();
                } catch (Exception e) {
                    // Ignorer les erreurs de lecture du stream d'erreur
                }
                
                // Logger l'erreur de manière plus visible
                plugin.getLogger().warning("✗ Erreur lors de l'envoi: HTTP " + responseCode + 
                    (errorMessage.isEmpty() ? "" : " - " + errorMessage));
                throw new Exception("HTTP " + responseCode);
            }
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on an HTTP error
                // and on an I/O failure.
                connection.disconnect();
            }
        }
    }
    
    /**
     * Construit le payload JSON pour l'envoi
     */
    private String buildPayload(List<TelemetryEvent> events) {
        // Two events give {"events":[a,b]} and an empty list gives {"events":[]}. Each toJson
        // result must be a complete JSON value.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"events\":[");
        for (int i = 0; i < events.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(events.get(i).toJson());
        }
        sb.append("]}");
        return sb.toString();
    }
    
    /**
     * Obtient l'ID du serveur
     */
    public String getServerId() {
        return serverId;
    }
    
    /**
     * Obtient le nombre d'événements en attente
     */
    public int getQueueSize() {
        return eventQueue.size();
    }
    
    /**
     * Envoie l'état des plugins installés au service de télémétrie
     * @param plugins Liste des plugins installés
     */
    public void sendPluginsReport(List<InstalledPlugin> plugins) {
        // The list is iterated later on an async thread, so the caller should not modify it after
        // passing it in.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Construire la liste des plugins au format JSON
                StringBuilder pluginsJson = new StringBuilder("[");
                boolean first = true;
                for (InstalledPlugin p : plugins) {
                    if (!first) pluginsJson.append(",");
                    first = false;
                    
                    pluginsJson.append("{");
                    pluginsJson.append("\"name\":\"").append(escapeJson(p.getName())).append("\",");
                    // A null version is sent as an empty string, while a null category is left out
                    // of the object entirely.
                    pluginsJson.append("\"version\":\"").append(escapeJson(p.getVersion() != null ? p.getVersion() : "")).append("\",");
                    pluginsJson.append("\"enabled\":").append(p.isEnabled()).append(",");
                    pluginsJson.append("\"compatible\":").append(p.isCompatible());
                    
                    if (p.getCompatibilityCategory() != null) {
                        pluginsJson.append(",\"category\":\"").append(escapeJson(p.getCompatibilityCategory())).append("\"");
                    }
                    
                    pluginsJson.append("}");
                }
                pluginsJson.append("]");
                
                Map<String, String> metadata = new HashMap<>();
                // The plugin array is stored as one string value, so the metadata holds JSON text
                // rather than a nested structure.
                metadata.put("plugins", pluginsJson.toString());
                metadata.put("pluginCount", String.valueOf(plugins.size()));
                
                // Compter les plugins compatibles
                int compatibleCount = 0;
                
                for (InstalledPlugin p : plugins) {
                    if (p.isCompatible()) compatibleCount++;
                }
                
                metadata.put("compatibleCount", String.valueOf(compatibleCount));
                
                recordEvent(TelemetryEvent.EventType.PLUGINS_REPORT, metadata);
                
                plugin.getLogger().fine("Plugins report queued for telemetry (" + plugins.size() + " plugins)");
                
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send plugins report: " + e.getMessage());
            }
        });
    }
    
    /**
     * Échappe une chaîne pour JSON
     */
    private String escapeJson(String str) {
        if (str == null) return "";
        // Backslashes are replaced first; otherwise the backslashes added for quotes would be
        // doubled. For example a"b becomes a\"b.
        return str.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
    
    /**
     * Envoie la liste des joueurs connectés au service de télémétrie
     */
    public void sendPlayersReport() {
        // La liste des joueurs est lue sur le thread principal, l'envoi se fait en asynchrone
        Collection<? extends Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        // The snapshot above is taken on the calling thread, which is the main thread when run
        // from the scheduled task. Only the copy is read here.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                
                // Construire la liste des joueurs au format JSON
                StringBuilder playersJson = new StringBuilder("[");
                boolean first = true;
                
                for (Player player : onlinePlayers) {
                    if (!first) {
                        playersJson.append(",");
                    }
                    first = false;
                    
                    playersJson.append("{");
                    playersJson.append("\"name\":\"").append(escapeJson(player.getName())).append("\",");
                    playersJson.append("\"uuid\":\"").append(player.getUniqueId().toString()).append("\"");
                    playersJson.append("}");
                }
                
                playersJson.append("]");
                
                Map<String, String> metadata = new HashMap<>();
                metadata.put("players", playersJson.toString());
                metadata.put("playerCount", String.valueOf(onlinePlayers.size()));
                // Player count and maximum are both sent, so the service can compare occupancy,
                // for example 12 of 50.
                metadata.put("maxPlayers", String.valueOf(Bukkit.getMaxPlayers()));
                
                // recordEvent runs on this async thread and can trigger sendBatch from here when
                // the queue reaches BATCH_SIZE.
                recordEvent(TelemetryEvent.EventType.PLAYERS_REPORT, metadata);
                
            } catch (Exception e) {
                // Erreur silencieuse pour éviter le spam dans les logs
            }
        });
    }
}
