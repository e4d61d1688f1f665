// Stand-in for the Bukkit API (org.bukkit.event.player.AsyncPlayerChatEvent): chat, called off the
// main thread as on Paper.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    /**
     * No setMessage here, unlike Bukkit.
     */
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
