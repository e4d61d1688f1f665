// Stand-in for the Bukkit API (org.bukkit.entity.Player): an online player of the stand-in server.
// What the player is told is printed as "[to NAME] text"; the rest is kept for the console's "show".
package org.bukkit.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends OfflinePlayer implements CommandSender, HumanEntity {
    private Location location;
    private final PlayerInventory inventory;
    private final PersistentDataContainer persistentData;
    private final Map<Particle, Integer> particlesSeen = new ConcurrentHashMap<>();
    private InventoryView openView;
    private Scoreboard scoreboard;
    private boolean sneaking;
    private boolean op;

    /** A player joining: the state of a previous session (inventory, data, position) is kept. */
    public Player(OfflinePlayer previous, boolean op, Location spawn) {
        super(previous);
        Player before = previous instanceof Player p ? p : null;
        this.inventory = before != null ? before.inventory : new PlayerInventory(this);
        this.inventory.setHolder(this);
        this.persistentData = before != null ? before.persistentData : new PersistentDataContainer();
        this.location = before != null ? before.location : spawn;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
        this.op = op;
        long now = System.currentTimeMillis();
        this.firstPlayed = firstPlayed > 0 ? firstPlayed : now;
        this.lastPlayed = now;
    }

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            server.print("[to " + getName() + "] " + ChatColor.stripColor(line));
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op gets every permission, and anyone else only one that a plugin.yml declares with
        // default true; Bukkit also honours defaults false, op and not op, and permissions set on
        // the player.
        return op || server.isDefaultPermission(permission);
    }

    public boolean isOp() {
        return op;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds: no PlayerTeleportEvent is called, so no handler can cancel or redirect the
     * move as in Bukkit.
     */
    public boolean teleport(Location target) {
        this.location = target.clone();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                location.getWorld().loadChunk((location.getBlockX() >> 4) + dx, (location.getBlockZ() >> 4) + dz, true);
            }
        }
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is called, so the view always opens; in Bukkit a cancelled open
        // event keeps it closed and returns null.
        closeInventory();
        openView = new InventoryView(this, inventory);
        return openView;
    }

    /** The open view; without one, the player's own crafting view (as in game). */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, new Inventory(this, 5, "Crafting"));
    }

    public boolean hasOpenInventory() {
        return openView != null;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        particlesSeen.merge(particle, count, Integer::sum);
    }

    /** Particles seen since the last call (for the console's "show"). */
    public Map<Particle, Integer> takeParticlesSeen() {
        Map<Particle, Integer> seen = Map.copyOf(particlesSeen);
        particlesSeen.keySet().removeAll(seen.keySet());
        return seen;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public int getLevel() {
        // Always 0, and getHealth below is always 20, whatever happens to the player.
        return 0;
    }

    public double getHealth() {
        return 20.0;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + getName() + "}";
    }
}
