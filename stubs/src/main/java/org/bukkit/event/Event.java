// Stand-in for the Bukkit API (org.bukkit.event.Event): something handlers are called for; the
// events that the game lets plugins cancel are cancelled through this class.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
