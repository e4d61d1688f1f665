/*
 * Posts a short player-join message to a Discord webhook. The JSON body is built on the calling
 * thread, then sent by a Bukkit asynchronous task so the HTTP call does not block that thread.
 * Nothing is sent when the manager is disabled or has no URL, and a failed request is only logged,
 * never retried.
 */
package fr.elrelia.discord;

import fr.elrelia.ElreLiaPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;
import org.json.JSONObject;

/**
 * Envoie les notifications du serveur sur un webhook Discord
 */
public class DiscordWebhookManager {

    private final ElreLiaPlugin plugin;
    private final String webhookUrl;
    private final boolean enabled;

    public DiscordWebhookManager(ElreLiaPlugin plugin, String webhookUrl, boolean enabled) {
        this.plugin = plugin;
        this.webhookUrl = webhookUrl;
        this.enabled = enabled;
    }

    /**
     * Annonce l'arrivée d'un joueur (hors du thread principal)
     */
    public void sendPlayerJoinNotification(Player player) {
        if (!enabled || webhookUrl == null || webhookUrl.isEmpty()) {
            return;
        }
        // Both counts are read here, before the task runs, giving for example "**Player1** joined
        // the server (3/20 online)".
        String content = "**" + player.getName() + "** joined the server ("
            + plugin.getServer().getOnlinePlayers().size() + "/" + plugin.getServer().getMaxPlayers() + " online)";
        JSONObject payload = new JSONObject();
        // The sender name shown in Discord comes from server.name, and falls back to "My server"
        // when that setting is missing.
        payload.put("username", plugin.getConfig().getString("server.name", "My server"));
        payload.put("content", content);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> post(payload.toString()));
    }

    private void post(String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(webhookUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // 5000 ms limits both connecting and reading the reply, so an unresponsive endpoint
            // ends in the logged exception.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any answer outside 200–299, such as 404 or 429, is logged as a warning.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                plugin.getLogger().warning("Discord webhook answered HTTP " + code);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Discord webhook failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                // The connection is closed on success and on failure alike.
                connection.disconnect();
            }
        }
    }
}
