package fr.elrelia.exploration;

import fr.elrelia.api.MapStorageService;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.bukkit.World;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Draws the area of a map held by a player (centre and scale of its MapView):
 * 128x128 pixels, 128 << scale blocks a side, each chunk rendered by the TerrainRenderer.
 * To be called on the main thread (chunk snapshots).
 */
public class MapItemRenderer implements MapStorageService.MapImageRenderer {

    private static final int MAP_SIZE = 128;

    private final TerrainRenderer terrainRenderer;

    public MapItemRenderer(JavaPlugin plugin) {
        this.terrainRenderer = new TerrainRenderer(plugin);
    }

    @Override
    public BufferedImage renderMapToImage(MapView mapView) {
        World world = mapView.getWorld();
        int scale = mapView.getScale().ordinal();
        int blocks = MAP_SIZE << scale;
        int minX = mapView.getCenterX() - blocks / 2;
        int minZ = mapView.getCenterZ() - blocks / 2;
        double pixelsPerBlock = (double) MAP_SIZE / blocks;

        BufferedImage image = new BufferedImage(MAP_SIZE, MAP_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int chunkX = Math.floorDiv(minX, 16); chunkX * 16 < minX + blocks; chunkX++) {
            for (int chunkZ = Math.floorDiv(minZ, 16); chunkZ * 16 < minZ + blocks; chunkZ++) {
                BufferedImage chunk = terrainRenderer.renderChunk(world.getChunkAt(chunkX, chunkZ).getChunkSnapshot(), world);
                int x = (int) Math.floor((chunkX * 16 - minX) * pixelsPerBlock);
                int z = (int) Math.floor((chunkZ * 16 - minZ) * pixelsPerBlock);
                int size = Math.max(1, (int) Math.ceil(16 * pixelsPerBlock));
                g.drawImage(chunk, x, z, size, size, null);
            }
        }
        g.dispose();
        return image;
    }
}
