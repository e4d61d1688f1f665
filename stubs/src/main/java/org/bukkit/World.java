// Stand-in for the Bukkit API (org.bukkit.World): a flat world (bedrock, stone, dirt, grass or
// netherrack up to y=64, air above) whose blocks stay as the code or the console set them.
package org.bukkit;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class World {
    public static final int MIN_HEIGHT = 0;
    public static final int MAX_HEIGHT = 320;
    public static final int SURFACE = 64;
    private static final Set<Material> NOT_MOTION_BLOCKING = Set.of(Material.SHORT_GRASS, Material.TALL_GRASS, Material.FERN, Material.LARGE_FERN);

    private final Server server;
    private final String name;
    private final boolean nether;
    private final Map<Long, Map<Integer, Material>> changed = new ConcurrentHashMap<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final Map<Long, String[]> signLines = new ConcurrentHashMap<>();
    private final Map<Long, BlockFace> rotations = new ConcurrentHashMap<>();

    public World(Server server, String name, boolean nether) {
        this.server = server;
        this.name = name;
        this.nether = nether;
    }

    public String getName() {
        return name;
    }

    /**
     * Fixed at 0 for every world, where a vanilla overworld starts at -64.
     */
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    public int getSeaLevel() {
        // Fixed at 63 even for a nether world, where vanilla uses 32.
        return 63;
    }

    public Biome getBiome(int x, int y, int z) {
        return nether ? Biome.NETHER_WASTES : Biome.PLAINS;
    }

    Material generated(int y) {
        if (y == MIN_HEIGHT) {
            return Material.BEDROCK;
        }
        if (y > SURFACE || y < MIN_HEIGHT) {
            return Material.AIR;
        }
        if (nether) {
            return Material.NETHERRACK;
        }
        return y < 60 ? Material.STONE : y < SURFACE ? Material.DIRT : Material.GRASS_BLOCK;
    }

    static int index(int x, int y, int z) {
        return (y << 8) | ((z & 15) << 4) | (x & 15);
    }

    private static long key(int a, int b) {
        return ((long) a << 32) | (b & 0xFFFFFFFFL);
    }

    Map<Integer, Material> changedBlocks(int chunkX, int chunkZ) {
        return changed.getOrDefault(key(chunkX, chunkZ), Map.of());
    }

    public Material getType(int x, int y, int z) {
        Material material = changedBlocks(x >> 4, z >> 4).get(index(x, y, z));
        return material != null ? material : generated(y);
    }

    public void setType(int x, int y, int z, Material material) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return;
        }
        loadedChunks.add(key(x >> 4, z >> 4));
        changed.computeIfAbsent(key(x >> 4, z >> 4), k -> new ConcurrentHashMap<>()).put(index(x, y, z), material);
        long at = blockKey(x, y, z);
        signLines.remove(at);
        rotations.remove(at);
    }

    public long blockKey(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Map<Long, String[]> getSignLines() {
        return signLines;
    }

    public Map<Long, BlockFace> getRotations() {
        return rotations;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The highest block that blocks motion, as the game's default height map: grass and ferns do not. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) {
            if (!getType(x, y, z).isAir() && !NOT_MOTION_BLOCKING.contains(getType(x, y, z))) {
                return y;
            }
        }
        return MIN_HEIGHT;
    }

    public Chunk getChunkAt(int x, int z) {
        loadedChunks.add(key(x, z));
        return new Chunk(this, x, z);
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(key(x, z));
    }

    /** Loads a chunk; without generate, only a chunk that was generated before can load. */
    public boolean loadChunk(int x, int z, boolean generate) {
        return generate ? loadedChunks.add(key(x, z)) || true : isChunkLoaded(x, z);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        // Reaches every player in this world with no distance limit, where the server sends
        // particles only to players nearby.
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
            }
        }
    }
}
