/*
 * Records which chunks each player has entered, per world, in a nested concurrent map of UUID to
 * world name to "x,z" chunk keys, and stores each player's map as a JSON file named by UUID. A
 * player's data is loaded on join, receives new chunks from move events, and is saved and dropped
 * on quit; the public read methods load a player's file on demand when no entry is in memory. Each
 * newly recorded chunk queues an asynchronous render of the 4x4-chunk terrain tile that contains
 * it. Snapshots for that render are taken on the main thread while the worker waits, and the tile
 * is saved as a PNG under the tiles folder. The rest of the class draws the recorded chunks in
 * biome colours, either as one auto-sized overview image or as fixed 256-pixel PNG tiles, and
 * derives block-coordinate bounds.
 */
package fr.elrelia.exploration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Tracks player world exploration as they walk (dynamic map).
 * Stores explored chunks per player per world.
 * Supports multiple zoom levels (tiles).
 */
public class ExplorationTracker implements Listener {
    /**
     * Used for the data folder, the scheduler that runs the async and main-thread tasks, and the
     * logger.
     */
    private final JavaPlugin plugin;
    /**
     * Holds one "<uuid>.json" file per player, written by savePlayerData and read by
     * loadPlayerData.
     */
    private final File dataFolder;
    /**
     * Holds one subfolder per world, each containing "tileX_tileZ.png" terrain tiles of 4x4
     * chunks.
     */
    private final File tilesFolder;
    private final Gson gson;
    /**
     * Turns the 4x4 grid of chunk snapshots, in which missing chunks are null, into the image that
     * is saved as a terrain tile.
     */
    private final TerrainRenderer terrainRenderer;

    // Map: PlayerUUID -> Map<WorldName, Set<ChunkKey>>
    private final Map<UUID, Map<String, Set<String>>> explorationData;

    // ChunkKey -> "x,z" format
    private static final int CHUNK_SIZE = 16; // Blocks per chunk
    /**
     * Side length of every tile returned by generateMapTile. At zoom level 0 one chunk is one
     * pixel, so a tile spans 256 chunks.
     */
    private static final int TILE_SIZE = 256; // Pixels per tile

    // Last chunk processed per player, to skip duplicate processing
    private final Map<UUID, String> lastChunkCache; // PlayerUUID -> Last chunk
                                                    // processed "worldName:x,z"

    // Track which terrain tiles need to be rendered
    private final Set<String> pendingTileRenders; // "worldName/tileX_tileZ"

    /**
     * Keyed by Biome.name(). Lookups fall back to the "DEFAULT" grey for names missing from the
     * table. It is filled only in the static block below and is only read afterwards.
     */
    private static final Map<String, Color> BIOME_COLORS = new HashMap<>();

    static {
        // Ocean biomes
        BIOME_COLORS.put("OCEAN", new Color(0, 0, 112));
        BIOME_COLORS.put("DEEP_OCEAN", new Color(0, 0, 64));
        BIOME_COLORS.put("WARM_OCEAN", new Color(0, 150, 150));
        BIOME_COLORS.put("LUKEWARM_OCEAN", new Color(0, 100, 150));
        BIOME_COLORS.put("COLD_OCEAN", new Color(32, 32, 112));
        BIOME_COLORS.put("FROZEN_OCEAN", new Color(112, 112, 214));

        // Plains biomes
        BIOME_COLORS.put("PLAINS", new Color(141, 179, 96));
        BIOME_COLORS.put("SUNFLOWER_PLAINS", new Color(181, 219, 96));
        BIOME_COLORS.put("MEADOW", new Color(130, 185, 120));

        // Forest biomes
        BIOME_COLORS.put("FOREST", new Color(5, 102, 33));
        BIOME_COLORS.put("FLOWER_FOREST", new Color(45, 142, 73));
        BIOME_COLORS.put("BIRCH_FOREST", new Color(48, 116, 68));
        BIOME_COLORS.put("DARK_FOREST", new Color(64, 81, 26));
        BIOME_COLORS.put("OLD_GROWTH_BIRCH_FOREST", new Color(88, 156, 108));
        BIOME_COLORS.put("OLD_GROWTH_PINE_TAIGA", new Color(89, 102, 81));
        BIOME_COLORS.put("OLD_GROWTH_SPRUCE_TAIGA", new Color(89, 102, 81));

        // Taiga biomes
        BIOME_COLORS.put("TAIGA", new Color(11, 102, 89));
        BIOME_COLORS.put("SNOWY_TAIGA", new Color(49, 85, 74));

        // Desert/Jungle biomes
        BIOME_COLORS.put("DESERT", new Color(250, 222, 85));
        BIOME_COLORS.put("JUNGLE", new Color(83, 123, 9));
        BIOME_COLORS.put("SPARSE_JUNGLE", new Color(98, 139, 23));
        BIOME_COLORS.put("BAMBOO_JUNGLE", new Color(118, 142, 20));

        // Hills/Mountains
        BIOME_COLORS.put("WINDSWEPT_HILLS", new Color(96, 96, 96));
        BIOME_COLORS.put("WINDSWEPT_GRAVELLY_HILLS", new Color(136, 136, 136));
        BIOME_COLORS.put("WINDSWEPT_FOREST", new Color(80, 112, 80));
        BIOME_COLORS.put("STONY_PEAKS", new Color(140, 140, 140));
        BIOME_COLORS.put("JAGGED_PEAKS", new Color(200, 200, 210));
        BIOME_COLORS.put("FROZEN_PEAKS", new Color(220, 220, 230));
        BIOME_COLORS.put("SNOWY_SLOPES", new Color(200, 200, 200));
        BIOME_COLORS.put("GROVE", new Color(100, 120, 100));

        // Swamp biomes
        BIOME_COLORS.put("SWAMP", new Color(47, 72, 37));
        BIOME_COLORS.put("MANGROVE_SWAMP", new Color(57, 82, 47));

        // Savanna
        BIOME_COLORS.put("SAVANNA", new Color(189, 178, 95));
        BIOME_COLORS.put("SAVANNA_PLATEAU", new Color(167, 157, 100));
        BIOME_COLORS.put("WINDSWEPT_SAVANNA", new Color(180, 170, 105));

        // Badlands
        BIOME_COLORS.put("BADLANDS", new Color(217, 69, 21));
        BIOME_COLORS.put("ERODED_BADLANDS", new Color(200, 80, 40));
        BIOME_COLORS.put("WOODED_BADLANDS", new Color(176, 109, 62));

        // Snowy biomes
        BIOME_COLORS.put("SNOWY_PLAINS", new Color(255, 255, 255));
        BIOME_COLORS.put("ICE_SPIKES", new Color(180, 220, 255));

        // Beach biomes
        BIOME_COLORS.put("SNOWY_BEACH", new Color(250, 240, 192));
        BIOME_COLORS.put("BEACH", new Color(250, 222, 140));
        BIOME_COLORS.put("STONY_SHORE", new Color(128, 128, 128));

        // River
        BIOME_COLORS.put("RIVER", new Color(0, 0, 180));
        BIOME_COLORS.put("FROZEN_RIVER", new Color(160, 160, 255));

        // Mushroom
        BIOME_COLORS.put("MUSHROOM_FIELDS", new Color(255, 0, 255));

        // Caves
        BIOME_COLORS.put("DRIPSTONE_CAVES", new Color(139, 90, 43));
        BIOME_COLORS.put("LUSH_CAVES", new Color(50, 150, 50));
        BIOME_COLORS.put("DEEP_DARK", new Color(10, 10, 30));

        // Nether biomes
        BIOME_COLORS.put("NETHER_WASTES", new Color(143, 55, 55));
        BIOME_COLORS.put("CRIMSON_FOREST", new Color(143, 28, 28));
        BIOME_COLORS.put("WARPED_FOREST", new Color(28, 143, 143));
        BIOME_COLORS.put("SOUL_SAND_VALLEY", new Color(82, 69, 53));
        BIOME_COLORS.put("BASALT_DELTAS", new Color(60, 60, 60));

        // End biomes
        BIOME_COLORS.put("THE_END", new Color(128, 128, 80));
        BIOME_COLORS.put("END_HIGHLANDS", new Color(148, 148, 100));
        BIOME_COLORS.put("END_MIDLANDS", new Color(138, 138, 90));
        BIOME_COLORS.put("END_BARRENS", new Color(118, 118, 70));
        BIOME_COLORS.put("SMALL_END_ISLANDS", new Color(108, 108, 60));

        // Cherry
        BIOME_COLORS.put("CHERRY_GROVE", new Color(255, 182, 193));

        // Default
        BIOME_COLORS.put("DEFAULT", new Color(100, 100, 100));
    }

    /**
     * Creates the folders and loads data for players who are already online, because they produce
     * no join event that would load it.
     */
    public ExplorationTracker(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFolder = new File(plugin.getDataFolder(), "exploration");
        this.tilesFolder = new File(plugin.getDataFolder(), "exploration/tiles");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.explorationData = new ConcurrentHashMap<>();
        this.lastChunkCache = new ConcurrentHashMap<>();
        // Synchronized because scheduleTerrainTileRender adds keys on the thread that handles the
        // event, while the async render task removes them.
        this.pendingTileRenders = Collections
                .synchronizedSet(new HashSet<>());
        this.terrainRenderer = new TerrainRenderer(plugin);

        // The result of mkdirs is ignored, so a folder that cannot be created only shows up later
        // as a logged write failure.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        if (!tilesFolder.exists()) {
            tilesFolder.mkdirs();
        }

        // Load existing data for online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each call replaces any entry already held for that player.
            loadPlayerData(p.getUniqueId());
        }
    }

    /**
     * Loading must come before recording. loadPlayerData replaces the player's map, so a chunk
     * recorded first would be lost.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        loadPlayerData(event.getPlayer().getUniqueId());
        // Record current chunk
        recordChunkExploration(event.getPlayer());
    }

    /**
     * Saving has to happen before the removal, because savePlayerData reads from explorationData
     * and writes nothing once the entry is gone. Clearing lastChunkCache means that rejoining in
     * the same chunk is not skipped as a duplicate.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            savePlayerData(event.getPlayer().getUniqueId());
            explorationData.remove(event.getPlayer().getUniqueId());
            lastChunkCache.remove(event.getPlayer().getUniqueId());
        } catch (Exception e) {
            plugin.getLogger()
                    .warning("Error saving exploration data for player "
                            + event.getPlayer().getName() + ": "
                            + e.getMessage());
        }
    }

    /**
     * ignoreCancelled means a cancelled move records nothing.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only process if player moved to a different chunk
        if (event.getFrom().getChunk().equals(event.getTo().getChunk())) {
            // Moves within one chunk are dropped here, so only chunk crossings reach the recording
            // code.
            return;
        }
        // During the event the player still stands at the start: record the destination
        recordChunkExploration(event.getPlayer(), event.getTo());
    }

    /**
     * Records the chunk under the player's current location, as on join.
     */
    private void recordChunkExploration(Player player) {
        recordChunkExploration(player, player.getLocation());
    }

    /**
     * Uses two keys: the set key "x,z" and the cache key "world:x,z", which also tells worlds
     * apart. Example: moving A to B to A misses the cache each time, but the second add of A
     * returns false, so only the first visit to each chunk queues a render.
     */
    private void recordChunkExploration(Player player, Location location) {
        Chunk chunk = location.getChunk();
        String chunkKey = chunk.getX() + "," + chunk.getZ();
        String worldName = chunk.getWorld().getName();
        UUID playerId = player.getUniqueId();

        // Check cache to avoid duplicate processing
        String cacheKey = worldName + ":" + chunkKey;
        // Repeated calls for the chunk last handled, such as a join record after a move into the
        // same chunk, stop here before any map work.
        if (cacheKey.equals(lastChunkCache.get(playerId))) {
            return;
        }
        // The cache holds only one chunk per player, so it only skips immediate repeats; the set
        // below handles every other duplicate.
        lastChunkCache.put(playerId, cacheKey);

        // Record in data structure
        boolean isNew = explorationData
                .computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(worldName, k -> ConcurrentHashMap.newKeySet())
                .add(chunkKey);

        // If new chunk explored, schedule terrain tile render
        if (isNew) {
            // Only a first visit queues a render. Re-entering a known chunk never re-renders its
            // tile.
            scheduleTerrainTileRender(chunk.getWorld(), chunk.getX(),
                    chunk.getZ());
        }
    }

    /**
     * Schedule a terrain tile to be rendered asynchronously.
     * Terrain tiles cover 4x4 chunks.
     */
    private void scheduleTerrainTileRender(World world, int chunkX,
            int chunkZ) {
        // Calculate which terrain tile this chunk belongs to
        // Terrain tiles: each tile covers 4x4 chunks (64x64 blocks)
        // Use floor division to handle negative coordinates correctly
        int tileX = Math.floorDiv(chunkX, 4);
        // floorDiv keeps the tiles aligned for negative chunks. For example, chunk -1 goes to tile
        // -1, which covers chunks -4..-1, while -1 / 4 would give 0 and merge it with chunks 0..3.
        int tileZ = Math.floorDiv(chunkZ, 4);

        // Same "world/x_z" shape as the tile file path under tilesFolder.
        String tileKey = world.getName() + "/" + tileX + "_" + tileZ;

        // Check if already a pending render
        if (!pendingTileRenders.add(tileKey)) {
            return; // Already queued
        }

        // Render asynchronously
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    renderTerrainTile(world, tileX, tileZ);
                } finally {
                    // Removed in finally, so a failed render still frees the key and the next new
                    // chunk in that tile can queue it again.
                    pendingTileRenders.remove(tileKey);
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Render and save a single terrain tile.
     * Chunk snapshots are captured on the main thread; this method blocks
     * until they are available, then renders on the calling thread.
     */
    private void renderTerrainTile(World world, int tileX, int tileZ) {
        // Must run off the main thread. It waits for a task that only the main thread can run, so
        // calling it on that thread would block forever.
        String worldName = world.getName();
        File worldTileFolder = new File(tilesFolder, worldName);
        if (!worldTileFolder.exists()) {
            worldTileFolder.mkdirs();
        }

        // Calculate chunk range for this tile
        int startChunkX = tileX * 4;
        // Tile to first chunk: tile -1 gives chunk -4, and the loop adds 0..3.
        int startChunkZ = tileZ * 4;

        // Get snapshots on main thread
        CompletableFuture<ChunkSnapshot[][]> snapshotsFuture = new CompletableFuture<>();

        // Bukkit world and chunk calls belong on the main thread, so the snapshots are captured
        // there at a later tick and handed back through the future.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Indexed [cx][cz] relative to the tile's first chunk. A cell stays null when its
                // chunk is neither loaded nor loadable.
                ChunkSnapshot[][] snapshots = new ChunkSnapshot[4][4];
                try {
                    for (int cx = 0; cx < 4; cx++) {
                        for (int cz = 0; cz < 4; cz++) {
                            int chunkX = startChunkX + cx;
                            // isChunkLoaded short-circuits the load for chunks already in memory.
                            // loadChunk with generate false returns false for chunks never
                            // generated, so no new terrain is created.
                            int chunkZ = startChunkZ + cz;

                            // Load chunk if needed to get snapshot
                            if (world.isChunkLoaded(chunkX, chunkZ)
                                    || world.loadChunk(chunkX, chunkZ, false)) {
                                snapshots[cx][cz] = world
                                        .getChunkAt(chunkX, chunkZ)
                                        .getChunkSnapshot();
                            }
                        }
                    }
                    // Completing the future wakes the worker blocked in get below.
                    snapshotsFuture.complete(snapshots);
                } catch (Exception e) {
                    // Turns the failure into an ExecutionException from get, which the catch below
                    // logs.
                    snapshotsFuture.completeExceptionally(e);
                }
            }
        }.runTask(plugin);

        try {
            // Blocks this async worker until the main-thread task has run.
            ChunkSnapshot[][] snapshots = snapshotsFuture.get();

            // Render using snapshots
            BufferedImage tileImage = terrainRenderer
                    .renderTileFromSnapshots(snapshots);

            // Save tile
            File tileFile = new File(worldTileFolder,
                    tileX + "_" + tileZ + ".png");
            // Overwrites any earlier file for this tile.
            ImageIO.write(tileImage, "png", tileFile);

        } catch (Exception e) {
            // On failure no PNG is written, or any earlier one is kept; the caller's finally still
            // frees the pending key.
            plugin.getLogger().log(Level.WARNING,
                    "Failed to render terrain tile " + tileX + "," + tileZ, e);
        }
    }

    /**
     * Generate and cache a terrain tile.
     * Captures chunk snapshots and renders on the calling thread.
     */
    public void generateAndCacheTerrainTile(World world, int tileX,
            int tileZ) {
        // Does the same work as renderTerrainTile, but calls world methods directly with no thread
        // handoff. It must therefore run on the main thread, as renderTerrainTileForce arranges.
        String worldName = world.getName();
        File worldTileFolder = new File(tilesFolder, worldName);
        if (!worldTileFolder.exists()) {
            worldTileFolder.mkdirs();
        }

        // Calculate chunk range for this tile
        int startChunkX = tileX * 4;
        // Same tile-to-chunk mapping: tile (tx, tz) covers chunks tx*4..tx*4+3 and tz*4..tz*4+3.
        int startChunkZ = tileZ * 4;

        try {
            ChunkSnapshot[][] snapshots = new ChunkSnapshot[4][4];

            // Ensure chunks are loaded and get snapshots
            for (int cx = 0; cx < 4; cx++) {
                for (int cz = 0; cz < 4; cz++) {
                    int chunkX = startChunkX + cx;
                    int chunkZ = startChunkZ + cz;
                    // Chunks never generated are not created and stay null in the grid.
                    if (world.isChunkLoaded(chunkX, chunkZ)
                            || world.loadChunk(chunkX, chunkZ, false)) {
                        snapshots[cx][cz] = world.getChunkAt(chunkX, chunkZ)
                                .getChunkSnapshot();
                    }
                }
            }

            // Render on this thread
            BufferedImage tileImage = terrainRenderer
                    .renderTileFromSnapshots(snapshots);

            // Save tile
            File tileFile = new File(worldTileFolder,
                    tileX + "_" + tileZ + ".png");
            // Writes to the same path that the async render uses, replacing what is there.
            ImageIO.write(tileImage, "png", tileFile);

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "Failed to generate terrain tile " + tileX + "," + tileZ,
                    e);
        }
    }

    /**
     * Every path ends by putting a map for the player: the parsed one, or an empty one when the
     * file is missing, parses to null or fails to read. Callers can therefore count on an entry
     * after calling it.
     */
    private void loadPlayerData(UUID playerId) {
        File playerFile = new File(dataFolder, playerId.toString() + ".json");
        if (!playerFile.exists()) {
            explorationData.put(playerId, new ConcurrentHashMap<>());
            return;
        }

        try (Reader reader = new FileReader(playerFile)) {
            // The anonymous TypeToken subclass keeps the generic type Map<String, Set<String>>,
            // which Gson needs to build typed collections.
            Type type = new TypeToken<Map<String, Set<String>>>() {
            }.getType();
            // Gson returns null here when the input holds no JSON value, such as an empty file.
            Map<String, Set<String>> data = gson.fromJson(reader, type);

            if (data != null) {
                // Convert to concurrent data structures
                Map<String, Set<String>> concurrentData = new ConcurrentHashMap<>();
                // Gson builds plain collections, so each world's set is copied into a concurrent
                // one. Adds from move events and iteration by saves or readers then cannot raise
                // ConcurrentModificationException.
                for (Map.Entry<String, Set<String>> entry : data.entrySet()) {
                    Set<String> concurrentSet = ConcurrentHashMap.newKeySet();
                    concurrentSet.addAll(entry.getValue());
                    concurrentData.put(entry.getKey(), concurrentSet);
                }
                explorationData.put(playerId, concurrentData);
            } else {
                explorationData.put(playerId, new ConcurrentHashMap<>());
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "Failed to load exploration data for " + playerId, e);
            // Any read or parse failure leaves the player with an empty map in memory, and
            // recording continues from there.
            explorationData.put(playerId, new ConcurrentHashMap<>());
        }
    }

    /**
     * Writes the in-memory map as JSON, world name to an array of "x,z" strings, which is the
     * shape loadPlayerData reads. A player with no entry is skipped and any existing file is left
     * untouched.
     */
    public void savePlayerData(UUID playerId) {
        Map<String, Set<String>> playerData = explorationData.get(playerId);
        if (playerData == null) {
            return;
        }

        File playerFile = new File(dataFolder, playerId.toString() + ".json");
        try (Writer writer = new FileWriter(playerFile)) {
            gson.toJson(playerData, writer);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "Failed to save exploration data for " + playerId, e);
        }
    }

    /**
     * Iterates the live concurrent key set, so players added or removed during the loop may or may
     * not be included.
     */
    public void saveAllData() {
        for (UUID playerId : explorationData.keySet()) {
            savePlayerData(playerId);
        }
    }

    /**
     * Get exploration statistics for a player in a specific world.
     */
    public ExplorationStats getStats(UUID playerId, String worldName) {
        // Bounds are in block coordinates, and maxX/maxZ are the far edges. Example: chunks "0,0"
        // and "2,-1" give count 2, minX 0, maxX 48, minZ -16, maxZ 16, width 48 and height 32.
        Map<String, Set<String>> playerData = explorationData.get(playerId);

        // Load data if not cached
        if (playerData == null) {
            // An offline player's file is read here and stays in explorationData, since only
            // onPlayerQuit removes entries.
            loadPlayerData(playerId);
            playerData = explorationData.get(playerId);
        }

        if (playerData == null || !playerData.containsKey(worldName)) {
            // A world the player never entered yields all zeros, the same as an empty set.
            return new ExplorationStats(0, 0, 0, 0, 0, 0, 0);
        }

        Set<String> chunks = playerData.get(worldName);

        // Handle empty exploration data
        if (chunks.isEmpty()) {
            return new ExplorationStats(0, 0, 0, 0, 0, 0, 0);
        }

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        for (String chunkKey : chunks) {
            // Keys must be "x,z" integers. Any other key makes parsing throw, and the exception
            // reaches the caller.
            String[] parts = chunkKey.split(",");
            int x = Integer.parseInt(parts[0]);
            int z = Integer.parseInt(parts[1]);

            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        // Adding 1 before multiplying turns the last chunk index into its far block edge: chunk 2
        // ends at block 48.
        return new ExplorationStats(chunks.size(), minX * CHUNK_SIZE,
                (maxX + 1) * CHUNK_SIZE, minZ * CHUNK_SIZE,
                (maxZ + 1) * CHUNK_SIZE, (maxX - minX + 1) * CHUNK_SIZE,
                (maxZ - minZ + 1) * CHUNK_SIZE);
    }

    /**
     * Get list of worlds a player has explored.
     */
    public Set<String> getExploredWorlds(UUID playerId) {
        Map<String, Set<String>> playerData = explorationData.get(playerId);
        if (playerData == null) {
            loadPlayerData(playerId);
            playerData = explorationData.get(playerId);
        }
        // Returns the map's own key view, so it reflects worlds recorded after the call.
        return playerData != null ? playerData.keySet()
                : Collections.emptySet();
    }

    /**
     * Generate map image for a player's world exploration.
     * Auto-sizes based on content.
     * 
     * @param playerId  The player's UUID.
     * @param worldName The world name.
     * @param maxSize   Maximum image size in pixels.
     * @param zoom      Pixels per chunk (at least 1), reduced if the image
     *                  would exceed maxSize.
     */
    public BufferedImage generateMapImage(UUID playerId, String worldName,
            int maxSize, int zoom) {
        Map<String, Set<String>> playerData = explorationData.get(playerId);
        if (playerData == null) {
            loadPlayerData(playerId);
            playerData = explorationData.get(playerId);
        }

        // Player or world unknown: returns a fixed 256x256 dark image with a text label.
        if (playerData == null || !playerData.containsKey(worldName)) {
            // Return a small placeholder image with a message
            BufferedImage img = new BufferedImage(256, 256,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(20, 20, 30));
            g.fillRect(0, 0, 256, 256);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Arial", Font.PLAIN, 14));
            g.drawString("Aucune exploration", 60, 128);
            g.dispose();
            return img;
        }

        Set<String> chunks = playerData.get(worldName);

        // Handle empty exploration data
        if (chunks.isEmpty()) {
            // The world is known but has no chunks: returns the same 256x256 dark image without
            // text.
            BufferedImage img = new BufferedImage(256, 256,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(20, 20, 30));
            g.fillRect(0, 0, 256, 256);
            g.dispose();
            return img;
        }

        // Calculate bounds
        int minChunkX = Integer.MAX_VALUE, maxChunkX = Integer.MIN_VALUE;
        // Bounds are inclusive chunk indices.
        int minChunkZ = Integer.MAX_VALUE, maxChunkZ = Integer.MIN_VALUE;

        for (String chunkKey : chunks) {
            String[] parts = chunkKey.split(",");
            int x = Integer.parseInt(parts[0]);
            int z = Integer.parseInt(parts[1]);

            minChunkX = Math.min(minChunkX, x);
            maxChunkX = Math.max(maxChunkX, x);
            minChunkZ = Math.min(minChunkZ, z);
            maxChunkZ = Math.max(maxChunkZ, z);
        }

        // Calculate image size - NO fixed padding, auto-size to content
        int chunksWidth = maxChunkX - minChunkX + 1;
        // Counts are inclusive: a minimum of -3 and a maximum of 2 give 6 chunks.
        int chunksHeight = maxChunkZ - minChunkZ + 1;

        // Calculate pixels per chunk based on zoom level
        int pixelsPerChunk = Math.max(1, zoom);

        // Auto-size image based on actual chunks
        int imageWidth = Math.min(maxSize, chunksWidth * pixelsPerChunk);
        // Each side is capped separately here; the check below then redoes both sides together so
        // the chunks stay square.
        int imageHeight = Math.min(maxSize, chunksHeight * pixelsPerChunk);

        // If we need to downscale due to maxSize, adjust pixelsPerChunk
        if (chunksWidth * pixelsPerChunk > maxSize
                || chunksHeight * pixelsPerChunk > maxSize) {
            // Picks the largest whole pixel size that fits both sides. Example: 300x50 chunks,
            // zoom 4, maxSize 512 gives min(1, 10) = 1, so the image is 300x50.
            pixelsPerChunk = Math.max(1,
                    Math.min(maxSize / chunksWidth, maxSize / chunksHeight));
            imageWidth = chunksWidth * pixelsPerChunk;
            imageHeight = chunksHeight * pixelsPerChunk;
        }
        // Even at one pixel per chunk the area may exceed maxSize: the chunks are then drawn scaled down
        double shrink = Math.min(1.0, Math.min((double) maxSize / imageWidth, (double) maxSize / imageHeight));
        // shrink is below 1 only when one pixel per chunk still exceeds maxSize. Example: 2000x100
        // chunks with maxSize 512 gives shrink 0.256 and a 512x25 image; the sizes are truncated
        // and never drop below 1.
        imageWidth = Math.max(1, (int) (imageWidth * shrink));
        imageHeight = Math.max(1, (int) (imageHeight * shrink));

        // Create image
        BufferedImage image = new BufferedImage(imageWidth, imageHeight,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();

        // Background - dark
        g.setColor(new Color(20, 20, 30));
        g.fillRect(0, 0, imageWidth, imageHeight);
        // Scaling is applied after the background fill, so the fill covers the whole image while
        // chunks are drawn in unscaled chunk-pixel coordinates.
        g.scale(shrink, shrink);

        // Get world for biome detection
        World world = Bukkit.getWorld(worldName);

        // Draw explored chunks
        for (String chunkKey : chunks) {
            String[] parts = chunkKey.split(",");
            int chunkX = Integer.parseInt(parts[0]);
            int chunkZ = Integer.parseInt(parts[1]);

            // Offsets are taken from the minimum chunk, so the westmost and northmost chunks sit
            // at pixel 0.
            int pixelX = (chunkX - minChunkX) * pixelsPerChunk;
            int pixelZ = (chunkZ - minChunkZ) * pixelsPerChunk;

            // When the world is not loaded, every chunk is drawn in the default grey.
            Color color = BIOME_COLORS.get("DEFAULT");
            if (world != null) {
                try {
                    // Samples the biome at the chunk centre at height 64. For chunk -1 that is
                    // block -16 + 8 = -8.
                    int blockX = chunkX * CHUNK_SIZE + 8;
                    int blockZ = chunkZ * CHUNK_SIZE + 8;

                    Biome biome = world.getBiome(blockX, 64,
                            blockZ);
                    color = BIOME_COLORS.getOrDefault(biome.name(),
                            BIOME_COLORS.get("DEFAULT"));
                } catch (Exception e) {
                    // Any failure while looking up the biome falls back to grey for this chunk
                    // only.
                    color = BIOME_COLORS.get("DEFAULT");
                }
            }

            g.setColor(color);
            // Each chunk fills a pixelsPerChunk square; the scale applied earlier shrinks it when
            // needed.
            g.fillRect(pixelX, pixelZ, pixelsPerChunk, pixelsPerChunk);
        }

        g.dispose();
        return image;
    }

    /**
     * Generate a map tile image for the tile-based pagination system.
     * Each tile is TILE_SIZE x TILE_SIZE pixels.
     * 
     * @param playerId  The player's UUID.
     * @param worldName The world name.
     * @param tileX     Tile X coordinate.
     * @param tileZ     Tile Z coordinate.
     * @param zoomLevel Zoom level (0 = default, higher = more zoomed in).
     * @return PNG image as byte array.
     */
    public byte[] generateMapTile(UUID playerId, String worldName, int tileX,
            int tileZ, int zoomLevel) {
        // Uses its own tile grid, separate from the 4x4-chunk terrain tiles: tile (tx, tz) covers
        // chunks tx*chunksPerTile onward on each axis.
        Map<String, Set<String>> playerData = explorationData.get(playerId);
        if (playerData == null) {
            loadPlayerData(playerId);
            playerData = explorationData.get(playerId);
        }

        // An unknown player or world gives the plain background tile.
        if (playerData == null || !playerData.containsKey(worldName)) {
            return generateEmptyTile();
        }

        Set<String> chunks = playerData.get(worldName);

        // Calculate world coordinates for this tile
        // TILE_SIZE pixels at zoomLevel corresponds to chunks
        int pixelsPerChunk = (int) Math.pow(2, zoomLevel);
        // Level 0 gives 1 pixel per chunk and 256 chunks per tile, level 2 gives 4 pixels and 64
        // chunks, and level 8 gives one chunk per tile. Above 8, chunksPerTile is 0 and nothing is
        // drawn. A negative level gives pixelsPerChunk 0 and this division throws
        // ArithmeticException.
        int chunksPerTile = TILE_SIZE / pixelsPerChunk;

        int startChunkX = tileX * chunksPerTile;
        // Example: level 2 and tileX -1 cover chunks -64..-1.
        int startChunkZ = tileZ * chunksPerTile;

        // Create tile image
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();

        // Semi-transparent background
        g.setColor(new Color(20, 20, 30, 200));
        // Alpha 200 leaves the background partly see-through wherever no chunk is drawn.
        g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);

        World world = Bukkit.getWorld(worldName);

        // Draw chunks in this tile
        for (int cx = 0; cx < chunksPerTile; cx++) {
            for (int cz = 0; cz < chunksPerTile; cz++) {
                int chunkX = startChunkX + cx;
                int chunkZ = startChunkZ + cz;
                String chunkKey = chunkX + "," + chunkZ;

                // Tests every cell of the tile against the set, which is up to 65536 lookups at
                // level 0.
                if (chunks.contains(chunkKey)) {
                    int pixelX = cx * pixelsPerChunk;
                    int pixelZ = cz * pixelsPerChunk;

                    // Get biome color
                    Color color = BIOME_COLORS.get("DEFAULT");
                    if (world != null) {
                        try {
                            int blockX = chunkX * CHUNK_SIZE + 8;
                            int blockZ = chunkZ * CHUNK_SIZE + 8;
                            Biome biome = world.getBiome(
                                    blockX, 64, blockZ);
                            color = BIOME_COLORS.getOrDefault(biome.name(),
                                    BIOME_COLORS.get("DEFAULT"));
                        } catch (Exception e) {
                            color = BIOME_COLORS.get("DEFAULT");
                        }
                    }

                    g.setColor(color);
                    // Cells are placed relative to the tile's first chunk, so chunk startChunkX +
                    // cx lands at pixel cx * pixelsPerChunk.
                    g.fillRect(pixelX, pixelZ, pixelsPerChunk, pixelsPerChunk);
                }
            }
        }

        g.dispose();

        // Convert to bytes
        try {
            // Encodes in memory. An encoding failure returns the plain tile instead of throwing.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            return baos.toByteArray();
        } catch (IOException e) {
            return generateEmptyTile();
        }
    }

    /**
     * Gives the same background as a drawn tile, with no chunks. If even this fails to encode, the
     * array is empty.
     */
    private byte[] generateEmptyTile() {
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 20, 30, 200));
        g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
        g.dispose();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            return baos.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Get list of explored chunks for generating tiles on-demand.
     */
    public List<int[]> getExploredChunks(UUID playerId, String worldName) {
        // Returns a new list of {x, z} chunk pairs, in the unspecified order of the underlying
        // set.
        Map<String, Set<String>> playerData = explorationData.get(playerId);
        if (playerData == null) {
            loadPlayerData(playerId);
            playerData = explorationData.get(playerId);
        }

        if (playerData == null || !playerData.containsKey(worldName)) {
            // An unknown player or world gives an empty immutable list.
            return Collections.emptyList();
        }

        List<int[]> result = new ArrayList<>();
        for (String chunkKey : playerData.get(worldName)) {
            String[] parts = chunkKey.split(",");
            result.add(
                    new int[] { Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]) });
        }
        return result;
    }

    /**
     * Holds the values built by getStats, all in block coordinates. maxX and maxZ are exclusive
     * far edges, so width equals maxX - minX.
     */
    public static class ExplorationStats {
        public final int chunksExplored;
        public final int minX, maxX, minZ, maxZ;
        public final int width, height;

        public ExplorationStats(int chunksExplored, int minX, int maxX,
                int minZ, int maxZ, int width, int height) {
            this.chunksExplored = chunksExplored;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Render a terrain tile with full chunk snapshot capture.
     * The work is scheduled on the main server thread.
     * Use this from admin viewing when tiles are not cached.
     */
    public void renderTerrainTileForce(World world, int tileX, int tileZ) {
        // Execute on main thread
        new BukkitRunnable() {
            // Queued for a later main-thread tick, because generateAndCacheTerrainTile calls world
            // chunk methods directly. The caller returns before the PNG exists.
            @Override
            public void run() {
                try {
                    generateAndCacheTerrainTile(world, tileX, tileZ);
                } catch (Exception e) {
                    // generateAndCacheTerrainTile already logs its own failures, so this only sees
                    // exceptions that escape it.
                    plugin.getLogger().warning(
                            "Error rendering tile for admin: " + e.getMessage());
                }
            }
        }.runTask(plugin);
    }
}
