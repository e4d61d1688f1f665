/*
 * Keeps API keys in memory, indexed by their key string, and mirrors them to an api-keys.json file
 * in the plugin data folder. The constructor loads the file once. After that, create, validate,
 * revoke, delete and rename each change the map first and then rewrite the whole file through
 * saveApiKeys, so the file follows the map. Lookups by key hit the map directly, while lookups by
 * ID scan every value. The static extractApiKey lets the HTTP layer pull a key out of an
 * Authorization header before calling validateApiKey.
 */
package fr.elrelia.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class ApiKeyManager {
    
    private final JavaPlugin plugin;
    private final File apiKeysFile;
    /**
     * A concurrent map, so concurrent callers can read and write it without external locking. Each
     * entry's map key must equal the value's getKey(), which both createApiKey and loadApiKeys
     * keep.
     */
    private final Map<String, ApiKey> apiKeys; // key -> ApiKey
    private final Gson gson;
    
    public ApiKeyManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.apiKeys = new ConcurrentHashMap<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.apiKeysFile = new File(plugin.getDataFolder(), "api-keys.json");
        
        // Loading runs in the constructor, so the map already holds the saved keys before any
        // caller can validate one.
        loadApiKeys();
    }
    
    /**
     * Crée une nouvelle API key
     */
    public ApiKey createApiKey(String name, String createdBy) {
        ApiKey apiKey = new ApiKey(name, createdBy);
        // The key is written to disk at once. If the write fails, saveApiKeys only logs it, so the
        // key still exists in memory until the next restart.
        apiKeys.put(apiKey.getKey(), apiKey);
        saveApiKeys();
        plugin.getLogger().info("API key created: " + name + " by " + createdBy);
        return apiKey;
    }
    
    /**
     * Valide une API key et retourne les informations associées
     */
    public ApiKey validateApiKey(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        
        ApiKey apiKey = apiKeys.get(key);
        // Unknown keys and keys whose isActive() is false both give null, so callers cannot tell a
        // revoked key from a missing one.
        if (apiKey != null && apiKey.isActive()) {
            apiKey.markAsUsed();
            saveApiKeys(); // Sauvegarder l'état mis à jour par markAsUsed
            return apiKey;
        }
        
        return null;
    }
    
    /**
     * Récupère toutes les API keys
     */
    public List<ApiKey> getAllApiKeys() {
        // Returns a snapshot copy, so callers can iterate or modify the list without touching the
        // live map.
        return new ArrayList<>(apiKeys.values());
    }
    
    /**
     * Récupère une API key par son ID
     */
    public ApiKey getApiKeyById(String id) {
        // IDs are not the map key, so this scans every value and returns the first match, or null
        // when none matches.
        return apiKeys.values().stream()
            .filter(key -> key.getId().equals(id))
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Révoque une API key
     */
    public boolean revokeApiKey(String id) {
        ApiKey apiKey = getApiKeyById(id);
        if (apiKey != null) {
            // Unlike deleteApiKey, revoking leaves the entry in both the map and the file.
            apiKey.revoke();
            saveApiKeys();
            plugin.getLogger().info("API key revoked: " + apiKey.getName() + " (ID: " + id + ")");
            return true;
        }
        return false;
    }
    
    /**
     * Supprime définitivement une API key
     */
    public boolean deleteApiKey(String id) {
        ApiKey apiKey = getApiKeyById(id);
        if (apiKey != null) {
            // Removal uses the entry's key string because the map is indexed by key, not by ID.
            apiKeys.remove(apiKey.getKey());
            saveApiKeys();
            plugin.getLogger().info("API key deleted: " + apiKey.getName() + " (ID: " + id + ")");
            return true;
        }
        return false;
    }
    
    /**
     * Met à jour le nom d'une API key
     */
    public boolean updateApiKeyName(String id, String newName) {
        ApiKey apiKey = getApiKeyById(id);
        if (apiKey != null) {
            apiKey.setName(newName);
            saveApiKeys();
            plugin.getLogger().info("API key renamed: " + id + " -> " + newName);
            return true;
        }
        return false;
    }
    
    /**
     * Charge les API keys depuis le fichier
     */
    private void loadApiKeys() {
        if (!apiKeysFile.exists()) {
            plugin.getLogger().info("No API keys file found, starting fresh");
            return;
        }
        
        try {
            String json = new String(Files.readAllBytes(apiKeysFile.toPath()), StandardCharsets.UTF_8);
            Type listType = new TypeToken<ArrayList<ApiKey>>(){}.getType();
            List<ApiKey> loadedKeys = gson.fromJson(json, listType);
            
            if (loadedKeys != null) {
                // The map is replaced only when Gson returned a list. An empty file parses to null
                // and leaves the map unchanged.
                apiKeys.clear();
                for (ApiKey key : loadedKeys) {
                    apiKeys.put(key.getKey(), key);
                }
                plugin.getLogger().info("Loaded " + apiKeys.size() + " API keys");
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load API keys: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Sauvegarde les API keys dans le fichier
     */
    private void saveApiKeys() {
        try {
            // Creates the data folder on the first save, since it may not exist yet.
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            
            // Serialises a snapshot of the values as a JSON array, the same shape loadApiKeys
            // reads back through its ArrayList TypeToken.
            List<ApiKey> keysList = new ArrayList<>(apiKeys.values());
            String json = gson.toJson(keysList);
            
            // Each save truncates and rewrites the whole file. An IOException is logged and not
            // rethrown, so callers carry on even when the write failed.
            try (FileWriter writer = new FileWriter(apiKeysFile, StandardCharsets.UTF_8)) {
                writer.write(json);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save API keys: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Extrait l'API key depuis un header Authorization
     */
    public static String extractApiKey(String authHeader) {
        if (authHeader == null || authHeader.isEmpty()) {
            return null;
        }
        
        // Format: "ApiKey <key>" ou "Bearer <key>"
        if (authHeader.startsWith("ApiKey ")) {
            // Both accepted prefixes are seven characters long, so substring(7) drops exactly the
            // prefix: "ApiKey abc123" gives "abc123".
            return authHeader.substring(7);
        }
        // A Bearer value counts as an API key only when it starts with "csm_". "Bearer csm_x"
        // gives "csm_x", while "Bearer eyJ..." gives null, so the caller can try it as a JWT.
        if (authHeader.startsWith("Bearer ") && authHeader.substring(7).startsWith("csm_")) {
            // Détecte que c'est une API key si elle commence par "csm_"
            return authHeader.substring(7);
        }
        
        return null;
    }
}
