package fr.elrelia.land;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class LandBorderVisualizer {
    
    private final Plugin plugin;
    /**
     * At most one border task per player: each show call cancels and replaces the previous entry.
     */
    private final Map<UUID, BukkitRunnable> activeBorders = new HashMap<>();
    
    public LandBorderVisualizer(Plugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Affiche les bordures de terrains avec des particules visibles
     */
    public void showLandBorders(Player player, Land land) {
        // Annuler l'ancienne visualisation si elle existe
        cancelBorderVisualization(player);
        
        // The old visualization is already cancelled here, so an unknown world leaves the player
        // with no borders at all.
        World world = Bukkit.getWorld(land.getWorldName());
        if (world == null) return;
        
        BukkitRunnable borderTask = new BukkitRunnable() {
            private int ticks = 0;
            private final int maxTicks = 400; // Afficher pendant 20 secondes (400 ticks)
            
            @Override
            public void run() {
                // At one run per tick, 400 ticks is 20 seconds at the normal 20 ticks per second.
                // Bursts fire at ticks 0, 10, …, 390, which gives 40 in total.
                if (ticks >= maxTicks || !player.isOnline()) {
                    cancel();
                    // This removes only this task's own entry, since a replacement cancels this
                    // task before it can run again.
                    activeBorders.remove(player.getUniqueId());
                    return;
                }
                
                // Afficher les particules tous les 10 ticks
                if (ticks % 10 == 0) {
                    showBorderParticles(player, world, land);
                }
                
                ticks++;
            }
        };
        
        activeBorders.put(player.getUniqueId(), borderTask);
        borderTask.runTaskTimer(plugin, 0L, 1L); // Tick chaque tick
    }
    
    /**
     * Annule la visualisation des bordures pour un joueur
     */
    public void cancelBorderVisualization(Player player) {
        BukkitRunnable task = activeBorders.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }
    
    /**
     * Affiche les particules de bordure autour du terrain
     */
    private void showBorderParticles(Player player, World world, Land land) {
        int minX = land.getMinX();
        int maxX = land.getMaxX();
        int minZ = land.getMinZ();
        int maxZ = land.getMaxZ();
        int baseY = land.getBaseY();
        
        // Afficher les bordures à plusieurs hauteurs (Y, Y+1, Y+2)
        int[] yLevels = {baseY, baseY + 1, baseY + 2};
        
        // The edge loops step by 2, so the far edge is skipped when the width is odd (minX=0,
        // maxX=5 gives x=0, 2, 4). The corner pass below still marks it.
        for (int y : yLevels) {
            // Bordures horizontales (Z constant)
            
            // Côté nord (minZ)
            for (int x = minX; x <= maxX; x += 2) {
                // The +1 draws each level one block above y, and the +0.5 centers the particle on
                // the block.
                Location loc = new Location(world, x + 0.5, y + 1, minZ + 0.5);
                // Player.spawnParticle sends particles to this player only.
                player.spawnParticle(Particle.HAPPY_VILLAGER, loc, 1, 0, 0, 0, 0);
            }
            
            // Côté sud (maxZ)
            for (int x = minX; x <= maxX; x += 2) {
                Location loc = new Location(world, x + 0.5, y + 1, maxZ + 0.5);
                player.spawnParticle(Particle.HAPPY_VILLAGER, loc, 1, 0, 0, 0, 0);
            }
            
            // Bordures verticales (X constant)
            
            // Côté ouest (minX)
            for (int z = minZ; z <= maxZ; z += 2) {
                Location loc = new Location(world, minX + 0.5, y + 1, z + 0.5);
                player.spawnParticle(Particle.HAPPY_VILLAGER, loc, 1, 0, 0, 0, 0);
            }
            
            // Côté est (maxX)
            for (int z = minZ; z <= maxZ; z += 2) {
                Location loc = new Location(world, maxX + 0.5, y + 1, z + 0.5);
                player.spawnParticle(Particle.HAPPY_VILLAGER, loc, 1, 0, 0, 0, 0);
            }
        }
        
        // Ajouter quelques particules aux coins
        for (int y : yLevels) {
            Location[] corners = {
                new Location(world, minX + 0.5, y + 1, minZ + 0.5),
                new Location(world, maxX + 0.5, y + 1, minZ + 0.5),
                new Location(world, minX + 0.5, y + 1, maxZ + 0.5),
                new Location(world, maxX + 0.5, y + 1, maxZ + 0.5)
            };
            
            for (Location corner : corners) {
                player.spawnParticle(Particle.END_ROD, corner, 2, 0.1, 0.1, 0.1, 0);
            }
        }
    }
    
    /**
     * Affiche les bordures de plusieurs terrains à la fois
     */
    public void showMultipleLandBorders(Player player, List<Land> lands) {
        // A null or empty list returns before cancelling, so any current visualization keeps
        // running.
        if (lands == null || lands.isEmpty()) return;
        
        // Annuler l'ancienne visualisation si elle existe
        cancelBorderVisualization(player);
        
        BukkitRunnable borderTask = new BukkitRunnable() {
            private int ticks = 0;
            private final int maxTicks = 400; // Afficher pendant 20 secondes (400 ticks)
            
            @Override
            public void run() {
                if (ticks >= maxTicks || !player.isOnline()) {
                    cancel();
                    activeBorders.remove(player.getUniqueId());
                    return;
                }
                
                // Afficher les particules tous les 10 ticks
                if (ticks % 10 == 0) {
                    for (Land land : lands) {
                        // The world is looked up on every burst, and lands whose world is missing
                        // are skipped for that burst.
                        World world = Bukkit.getWorld(land.getWorldName());
                        if (world != null) {
                            showBorderParticles(player, world, land);
                        }
                    }
                }
                
                ticks++;
            }
        };
        
        activeBorders.put(player.getUniqueId(), borderTask);
        borderTask.runTaskTimer(plugin, 0L, 1L); // Tick chaque tick
    }
    
    /**
     * Nettoie toutes les visualisations actives
     */
    public void cleanup() {
        // Tasks cancelled here never reach their own remove, so the map is cleared explicitly.
        for (BukkitRunnable task : activeBorders.values()) {
            task.cancel();
        }
        activeBorders.clear();
    }
}
