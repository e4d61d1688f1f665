/*
 * Keeps an in-memory log of at most 500 server messages in arrival order and returns them as field
 * maps: either all of them oldest-first, or a newest-first page. Each method that reads or changes
 * the list is synchronized on the manager. broadcastMessage sends to online players first and then
 * records the message through addMessage.
 */
package fr.elrelia.api;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MessageManager {
    private static final int MAX_MESSAGES = 500;
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    private final LinkedList<ServerMessage> messages;
    
    public MessageManager() {
        this.messages = new LinkedList<>();
    }
    
    /**
     * Ajoute un message au serveur
     */
    public synchronized void addMessage(String sender, String content, String type) {
        ServerMessage msg = new ServerMessage(sender, content, type);
        messages.addLast(msg);
        
        // Garde uniquement les N derniers messages
        while (messages.size() > MAX_MESSAGES) {
            messages.removeFirst();
        }
    }
    
    /**
     * Récupère tous les messages
     */
    public synchronized List<Map<String, Object>> getAllMessages() {
        return messages.stream()
            .map(ServerMessage::toMap)
            .collect(Collectors.toList());
    }
    
    /**
     * Récupère les messages avec pagination
     */
    public synchronized List<Map<String, Object>> getMessages(int limit, int offset) {
        // Sorts by timestamp, newest first, then skips offset entries and takes limit. For
        // example, limit 20 with offset 40 returns the 41st to 60th newest messages. Messages with
        // equal timestamps keep their insertion order, because sorting this ordered stream is
        // stable. A negative limit or offset makes the stream throw IllegalArgumentException.
        return messages.stream()
            .sorted(Comparator.reverseOrder())  // Plus récents en premier
            .skip(offset)
            .limit(limit)
            .map(ServerMessage::toMap)
            .collect(Collectors.toList());
    }
    
    /**
     * Diffuse un message broadcast aux joueurs du serveur
     */
    public void broadcastMessage(String message) {
        // The prefix uses chat formatting codes. §r resets formatting, so the message text shows
        // in the default style.
        String formattedMessage = "§6[ADMIN] §r" + message;
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(formattedMessage);
        }
        
        Bukkit.getLogger().info("[BROADCAST] " + message);
        addMessage("ADMIN", message, "broadcast");
    }
    
    /**
     * Représente un message du serveur
     */
    private static class ServerMessage implements Comparable<ServerMessage> {
        private final String sender;
        private final String content;
        private final String type;
        private final LocalDateTime timestamp;
        
        public ServerMessage(String sender, String content, String type) {
            this.sender = sender;
            this.content = content;
            this.type = type;
            this.timestamp = LocalDateTime.now();
        }
        
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            // The id joins the timestamp, to the millisecond, with the sender's hashCode. sender
            // must be non-null, or toMap throws.
            map.put("id", timestamp.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")) + "_" + sender.hashCode());
            map.put("sender", sender);
            map.put("content", content);
            map.put("type", type);
            map.put("timestamp", timestamp.format(DATE_FORMATTER));
            return map;
        }
        
        @Override
        public int compareTo(ServerMessage other) {
            return this.timestamp.compareTo(other.timestamp);
        }
    }
}
