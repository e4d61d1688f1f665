// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerSwapHandItemsEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerSwapHandItemsEvent extends PlayerEvent {
    public PlayerSwapHandItemsEvent(Player player) {
        super(player);
    }
}
