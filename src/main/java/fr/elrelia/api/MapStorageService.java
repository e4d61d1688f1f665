/*
 * Keeps per-player copies of map items on disk under a "maps" data folder. Each map is stored as
 * map_<id>.png with a small JSON metadata file, and an index.json lists every map of the player.
 * Player names are lowercased for both folder names and cache keys, so name casing never splits a
 * player's data. saveMapImage and scanAndSavePlayerMaps update the cached list and rewrite the
 * whole index. getPlayerMaps fills the cache from index.json on first access. The index is written
 * and parsed by hand with string operations, without a JSON library.
 */
package fr.elrelia.api;

import fr.elrelia.ElreLiaPlugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/**
 * Service de stockage des maps des joueurs sur le serveur
 * Les images sont sauvegardées en PNG avec des métadonnées JSON
 */
public class MapStorageService {
    private final ElreLiaPlugin plugin;
    private final File mapsFolder;
    /**
     * Maps a lowercased player name to that player's map list. The lists are ArrayLists changed in
     * place by updateCache and removeMap. getPlayerMaps returns copies, so callers never hold the
     * cached list itself.
     */
    private final Map<String, List<MapData>> playerMapsCache = new ConcurrentHashMap<>();
    
    public MapStorageService(ElreLiaPlugin plugin) {
        this.plugin = plugin;
        this.mapsFolder = new File(plugin.getDataFolder(), "maps");
        if (!mapsFolder.exists()) {
            mapsFolder.mkdirs();
        }
    }
    
    /**
     * Dossier de stockage pour un joueur
     */
    private File getPlayerMapsFolder(String playerName) {
        // Creates the folder as a side effect, so even lookups such as hasMapImage or getMapImage
        // leave an empty folder for a player with no maps.
        File playerFolder = new File(mapsFolder, playerName.toLowerCase());
        if (!playerFolder.exists()) {
            playerFolder.mkdirs();
        }
        return playerFolder;
    }
    
    /**
     * Sauvegarder une map avec son image
     */
    public void saveMapImage(String playerName, int mapId, BufferedImage image, MapData metadata) {
        try {
            File playerFolder = getPlayerMapsFolder(playerName);
            // The PNG and its JSON share the base name map_<id>. For map 7 these are map_7.png and
            // map_7.json, the same names that getMapImage, hasMapImage and removeMap look up.
            File mapFile = new File(playerFolder, "map_" + mapId + ".png");
            
            // Sauvegarder l'image PNG
            ImageIO.write(image, "PNG", mapFile);
            
            // Sauvegarder les métadonnées JSON
            File metaFile = new File(playerFolder, "map_" + mapId + ".json");
            // The per-map JSON records the time of this write, not a time taken from the map. Slot
            // and location go only into the index.
            String json = String.format(
                "{\"mapId\":%d,\"centerX\":%d,\"centerZ\":%d,\"scale\":\"%s\",\"lastUpdated\":%d}",
                metadata.mapId, metadata.centerX, metadata.centerZ, 
                metadata.scale, System.currentTimeMillis()
            );
            // The cache and index are updated only after both files are written. If either write
            // throws, the update is skipped and the failure is logged.
            Files.writeString(metaFile.toPath(), json);
            
            // Mettre à jour le cache
            updateCache(playerName, metadata);
            
            plugin.getLogger().fine("Saved map " + mapId + " for player " + playerName);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save map " + mapId + " for player " + playerName, e);
        }
    }
    
    /**
     * Mettre à jour le cache des maps d'un joueur
     */
    private void updateCache(String playerName, MapData newMap) {
        // On first touch the player's list is read from index.json, so the new entry is merged
        // with earlier saves instead of replacing them. The whole index is then rewritten from the
        // merged list.
        List<MapData> maps = playerMapsCache.computeIfAbsent(playerName.toLowerCase(), k -> loadPlayerMapsFromDisk(playerName));
        
        // Replace or add
        boolean found = false;
        // Entries match by mapId. An existing entry is replaced in place and keeps its position;
        // otherwise the map is appended at the end.
        for (int i = 0; i < maps.size(); i++) {
            if (maps.get(i).mapId == newMap.mapId) {
                maps.set(i, newMap);
                found = true;
                break;
            }
        }
        if (!found) {
            maps.add(newMap);
        }
        
        // Sauvegarder l'index des maps du joueur
        savePlayerMapsIndex(playerName, maps);
    }
    
    /**
     * Sauvegarder l'index JSON de toutes les maps d'un joueur
     */
    private void savePlayerMapsIndex(String playerName, List<MapData> maps) {
        try {
            File playerFolder = getPlayerMapsFolder(playerName);
            File indexFile = new File(playerFolder, "index.json");
            
            // Builds {"player":...,"maps":[...],"lastUpdated":...} by hand, and parseMapIndex
            // reads this exact layout back.
            StringBuilder json = new StringBuilder();
            json.append("{\"player\":\"").append(escapeJson(playerName)).append("\",\"maps\":[");
            
            for (int i = 0; i < maps.size(); i++) {
                MapData map = maps.get(i);
                json.append("{");
                json.append("\"mapId\":").append(map.mapId).append(",");
                json.append("\"slot\":").append(map.slot).append(",");
                json.append("\"location\":\"").append(escapeJson(map.location)).append("\",");
                json.append("\"centerX\":").append(map.centerX).append(",");
                json.append("\"centerZ\":").append(map.centerZ).append(",");
                json.append("\"scale\":\"").append(escapeJson(map.scale)).append("\"");
                json.append("}");
                // Commas go only between entries, so one map gives [{...}] and an empty list
                // writes "maps":[].
                if (i < maps.size() - 1) {
                    json.append(",");
                }
            }
            
            json.append("],\"lastUpdated\":").append(System.currentTimeMillis()).append("}");
            
            Files.writeString(indexFile.toPath(), json.toString());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save maps index for player " + playerName, e);
        }
    }
    
    /**
     * Récupérer toutes les maps d'un joueur
     */
    public List<MapData> getPlayerMaps(String playerName) {
        // Both the lookup and the folder use the lowercased name, so "ABC" and "abc" read the same
        // cache entry.
        String key = playerName.toLowerCase();
        
        // Vérifier le cache
        if (playerMapsCache.containsKey(key)) {
            // Returns a copy, so callers can change the result without changing the cached list.
            return new ArrayList<>(playerMapsCache.get(key));
        }
        
        // Charger depuis le disque
        List<MapData> maps = loadPlayerMapsFromDisk(playerName);
        playerMapsCache.put(key, maps);
        
        return new ArrayList<>(maps);
    }
    
    /**
     * Charger les maps depuis le disque
     */
    private List<MapData> loadPlayerMapsFromDisk(String playerName) {
        List<MapData> maps = new ArrayList<>();
        try {
            File playerFolder = getPlayerMapsFolder(playerName);
            File indexFile = new File(playerFolder, "index.json");
            
            // An absent index means the player has no saved maps yet and yields an empty list. A
            // read error also returns an empty list. Once cached by a caller, that empty list
            // stays until clearCache or clearAllCaches.
            if (!indexFile.exists()) {
                return maps;
            }
            
            String content = Files.readString(indexFile.toPath());
            maps = parseMapIndex(content);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load maps for player " + playerName, e);
        }
        return maps;
    }
    
    /**
     * Parser l'index des maps
     */
    private List<MapData> parseMapIndex(String json) {
        List<MapData> maps = new ArrayList<>();
        try {
            // Extraction simplifiée du tableau maps
            int mapsStart = json.indexOf("\"maps\":[");
            if (mapsStart == -1) return maps;
            
            int arrayStart = json.indexOf("[", mapsStart);
            int arrayEnd = json.lastIndexOf("]");
            if (arrayStart == -1 || arrayEnd == -1) return maps;
            
            String mapsArray = json.substring(arrayStart + 1, arrayEnd);
            if (mapsArray.isBlank()) return maps;
            
            // Parser chaque entrée de map avec un parser simple
            int depth = 0;
            int start = 0;
            for (int i = 0; i < mapsArray.length(); i++) {
                char c = mapsArray.charAt(i);
                if (c == '{') {
                    if (depth == 0) start = i;
                    depth++;
                } else if (c == '}') {
                    depth--;
                    if (depth == 0) {
                        String mapJson = mapsArray.substring(start, i + 1);
                        MapData mapData = parseMapData(mapJson);
                        if (mapData != null) {
                            maps.add(mapData);
                        }
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to parse maps index", e);
        }
        return maps;
    }
    
    /**
     * Parser une entrée de map
     */
    private MapData parseMapData(String json) {
        // A missing field falls back to 0 or "". Only a malformed number throws, and then the
        // whole entry becomes null and is skipped by the caller.
        try {
            int mapId = extractInt(json, "mapId");
            int slot = extractInt(json, "slot");
            String location = extractString(json, "location");
            int centerX = extractInt(json, "centerX");
            int centerZ = extractInt(json, "centerZ");
            String scale = extractString(json, "scale");
            return new MapData(mapId, slot, location, centerX, centerZ, scale);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Extraire un entier d'un JSON
     */
    private int extractInt(String json, String key) {
        // The value is the run of digits and minus signs right after "key":, with no whitespace
        // allowed. Example: for {"mapId":12,"slot":3} and key mapId, start lands after the colon,
        // end stops at the comma, and 12 is parsed. An empty run makes parseInt throw.
        String pattern = "\"" + key + "\":";
        int start = json.indexOf(pattern);
        if (start == -1) return 0;
        start += pattern.length();
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) {
            end++;
        }
        return Integer.parseInt(json.substring(start, end));
    }
    
    /**
     * Extraire une chaîne d'un JSON
     */
    private String extractString(String json, String key) {
        // Returns the raw text between the opening quote and the next double quote. No escape
        // sequences are decoded.
        String pattern = "\"" + key + "\":\"";
        int start = json.indexOf(pattern);
        if (start == -1) return "";
        start += pattern.length();
        int end = json.indexOf("\"", start);
        if (end == -1) return "";
        return json.substring(start, end);
    }
    
    /**
     * Charger l'image d'une map
     */
    public byte[] getMapImage(String playerName, int mapId) {
        try {
            File playerFolder = getPlayerMapsFolder(playerName);
            File mapFile = new File(playerFolder, "map_" + mapId + ".png");
            
            // Returns null both when no file exists and when reading fails; the read failure is
            // also logged.
            if (!mapFile.exists()) {
                return null;
            }
            
            return Files.readAllBytes(mapFile.toPath());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load map image " + mapId + " for player " + playerName, e);
            return null;
        }
    }
    
    /**
     * Vérifier si une map existe
     */
    public boolean hasMapImage(String playerName, int mapId) {
        File playerFolder = getPlayerMapsFolder(playerName);
        File mapFile = new File(playerFolder, "map_" + mapId + ".png");
        // Checks only the PNG, not the JSON file or the index.
        return mapFile.exists();
    }
    
    /**
     * Scanner les maps dans l'inventaire d'un joueur et les sauvegarder
     */
    public void scanAndSavePlayerMaps(Player player, MapImageRenderer renderer) {
        String playerName = player.getName();
        List<MapData> maps = new ArrayList<>();
        
        // Scan player's inventory for map items (storage slots; the offhand is scanned below)
        for (int slot = 0; slot < player.getInventory().getStorageContents().length; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && item.getType() == Material.FILLED_MAP) {
                MapMeta meta = (MapMeta) item.getItemMeta();
                if (meta != null && meta.hasMapView()) {
                    MapView mapView = meta.getMapView();
                    if (mapView != null) {
                        MapData mapData = new MapData(
                            mapView.getId(),
                            slot,
                            "inventory",
                            mapView.getCenterX(),
                            mapView.getCenterZ(),
                            mapView.getScale().name()
                        );
                        maps.add(mapData);
                        
                        // Rendre et sauvegarder l'image
                        try {
                            // If rendering fails or returns null, the map stays in the scanned
                            // list. It then appears in the index without a PNG.
                            BufferedImage image = renderer.renderMapToImage(mapView);
                            if (image != null) {
                                // Each save already rewrites the index through updateCache. The
                                // final rewrite after the scan replaces it with the scanned list.
                                saveMapImage(playerName, mapView.getId(), image, mapData);
                            }
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.WARNING, "Failed to render map " + mapView.getId(), e);
                        }
                    }
                }
            }
        }
        
        // Scan offhand
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand != null && offhand.getType() == Material.FILLED_MAP) {
            MapMeta meta = (MapMeta) offhand.getItemMeta();
            if (meta != null && meta.hasMapView()) {
                MapView mapView = meta.getMapView();
                if (mapView != null) {
                    // Offhand maps use slot -1 and location "offhand" so they stay distinct from
                    // storage slot numbers.
                    MapData mapData = new MapData(
                        mapView.getId(),
                        -1,
                        "offhand",
                        mapView.getCenterX(),
                        mapView.getCenterZ(),
                        mapView.getScale().name()
                    );
                    maps.add(mapData);
                    
                    try {
                        BufferedImage image = renderer.renderMapToImage(mapView);
                        if (image != null) {
                            saveMapImage(playerName, mapView.getId(), image, mapData);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to render map " + mapView.getId(), e);
                    }
                }
            }
        }
        
        // Mettre à jour le cache
        playerMapsCache.put(playerName.toLowerCase(), maps);
        // The scanned list replaces the cached one wholesale. Maps no longer carried drop out of
        // the index, while their PNG and JSON files from earlier saves stay on disk. The same map
        // held in two slots gives two entries.
        savePlayerMapsIndex(playerName, maps);
        
        plugin.getLogger().info("Scanned and saved " + maps.size() + " maps for player " + playerName);
    }
    
    /**
     * Supprimer une map sauvegardée
     */
    public void removeMap(String playerName, int mapId) {
        try {
            File playerFolder = getPlayerMapsFolder(playerName);
            File mapFile = new File(playerFolder, "map_" + mapId + ".png");
            if (mapFile.exists()) {
                mapFile.delete();
            }
            File metaFile = new File(playerFolder, "map_" + mapId + ".json");
            if (metaFile.exists()) {
                metaFile.delete();
            }
            
            // Mettre à jour le cache (chargé depuis l'index s'il ne l'est pas encore)
            String key = playerName.toLowerCase();
            // An uncached list is first loaded from index.json, so the rewritten index keeps the
            // player's other maps. removeIf drops every entry with this id, including duplicates
            // from different slots.
            List<MapData> maps = playerMapsCache.computeIfAbsent(key, k -> loadPlayerMapsFromDisk(playerName));
            maps.removeIf(m -> m.mapId == mapId);
            savePlayerMapsIndex(playerName, maps);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to remove map " + mapId + " for player " + playerName, e);
        }
    }
    
    /**
     * Vider le cache d'un joueur
     */
    public void clearCache(String playerName) {
        // Drops only the in-memory list; the next getPlayerMaps call rereads index.json.
        playerMapsCache.remove(playerName.toLowerCase());
    }
    
    /**
     * Vider tout le cache
     */
    public void clearAllCaches() {
        playerMapsCache.clear();
    }
    
    private String escapeJson(String str) {
        if (str == null) return "";
        // Backslashes are doubled before quotes are escaped; otherwise the backslash added before
        // each quote would be doubled too. Example: a"b\c becomes a\"b\\c. Null becomes an empty
        // string.
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Métadonnées d'une map
     */
    public static class MapData {
        /**
         * Immutable description of one map item. slot is the storage index, or -1 for the offhand.
         */
        public final int mapId;
        public final int slot;
        public final String location; // "inventory", "offhand"
        public final int centerX;
        public final int centerZ;
        public final String scale;
        
        public MapData(int mapId, int slot, String location, int centerX, int centerZ, String scale) {
            this.mapId = mapId;
            this.slot = slot;
            this.location = location;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.scale = scale;
        }
    }
    
    /**
     * Interface pour le renderer d'images de map
     */
    public interface MapImageRenderer {
        /**
         * Turns a map view into an image. scanAndSavePlayerMaps saves nothing on a null result and
         * logs any exception thrown.
         */
        BufferedImage renderMapToImage(MapView mapView);
    }
}
