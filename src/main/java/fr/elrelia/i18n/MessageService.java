package fr.elrelia.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public class MessageService {
    private final Plugin plugin;
    private final Map<String, Properties> messagesMap = new HashMap<>();
    private String currentLanguage = "en";
    
    /**
     * Crée un nouveau MessageService
     * @param plugin Instance du plugin
     */
    public MessageService(Plugin plugin) {
        this.plugin = plugin;
        loadMessages();
        updateLanguageFromConfig();
    }
    
    /**
     * Charge tous les fichiers de messages disponibles
     */
    private void loadMessages() {
        String[] languages = {"en", "fr"}; // Les langues disponibles
        
        for (String language : languages) {
            try {
                String resourcePath = "messages/messages_" + language + ".properties";
                InputStream inputStream = plugin.getResource(resourcePath);
                
                if (inputStream != null) {
                    Properties props = new Properties();
                    // Reading through a UTF-8 reader keeps accented text intact, because
                    // Properties.load on a raw stream would decode it as ISO-8859-1.
                    props.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    messagesMap.put(language, props);
                    inputStream.close();
                    plugin.getLogger().info("Loaded messages for language: " + language);
                } else {
                    plugin.getLogger().warning("Could not find messages file for language: " + language);
                }
            } catch (Exception e) {
                // Errors are caught per language, so a broken file for one language still lets the
                // other language load.
                plugin.getLogger().severe("Error loading messages for language " + language + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Recharge tous les messages
     */
    public void reload() {
        messagesMap.clear();
        loadMessages();
        // The language is re-read after the files, so a changed config value also applies on
        // reload.
        updateLanguageFromConfig();
    }
    
    /**
     * Met à jour la langue actuelle depuis la configuration
     */
    public void updateLanguageFromConfig() {
        // The value is lowercased so "FR" in the config selects French. Any value other than en or
        // fr falls back to English.
        String configLanguage = plugin.getConfig().getString("language.plugin", "en").toLowerCase();
        
        // Vérifier que la langue est supportée
        if (!"en".equals(configLanguage) && !"fr".equals(configLanguage)) {
            configLanguage = "en"; // Fallback vers anglais
        }
        
        this.currentLanguage = configLanguage;
    }
    
    /**
     * Définit la langue actuelle
     * @param language Code de la langue (en, fr)
     */
    public void setLanguage(String language) {
        // Unlike the config path, this check is case-sensitive, and an unsupported code is
        // ignored, keeping the previous language.
        if ("en".equals(language) || "fr".equals(language)) {
            this.currentLanguage = language;
        }
    }
    
    /**
     * Retourne la langue actuelle
     * @return Code de la langue actuelle
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * Récupère un message traduit avec la langue par défaut
     * @param key Clé du message
     * @param replacements Valeurs de remplacement {0}, {1}, etc.
     * @return Message traduit
     */
    public String getMessage(String key, Object... replacements) {
        return getMessage(key, currentLanguage, replacements);
    }
    
    /**
     * Récupère un message traduit dans une langue spécifique
     * @param key Clé du message
     * @param language Code de la langue
     * @param replacements Valeurs de remplacement {0}, {1}, etc.
     * @return Message traduit
     */
    public String getMessage(String key, String language, Object... replacements) {
        // getMessage(key, "text") with a text that is no language: the text is the replacement {0}
        if ((replacements == null || replacements.length == 0) && !messagesMap.containsKey(language)) {
            // With no replacements, a second argument that is not a loaded language becomes {0} in
            // the current language. Text equal to "en" or "fr" is therefore taken as a language,
            // and a language whose file failed to load is taken as text.
            return getMessage(key, currentLanguage, (Object) language);
        }
        // An unloaded language falls back to the English properties. If English is also absent,
        // props is null.
        Properties props = messagesMap.getOrDefault(language, messagesMap.get("en"));
        
        if (props == null) {
            return key; // Fallback si aucune langue n'est chargée
        }
        
        // A missing key returns the key itself, so callers never get null.
        String message = props.getProperty(key, key);
        
        // Remplacer les variables {0}, {1}, etc.
        if (replacements != null && replacements.length > 0) {
            // Indexed placeholders are replaced first. When the only replacement is a Map, {0} is
            // filled with the map's string form before the {{key}} pass, so a {{0}} placeholder is
            // consumed by the first pass.
            for (int i = 0; i < replacements.length; i++) {
                message = message.replace("{" + i + "}", String.valueOf(replacements[i]));
            }
            
            // Supporter aussi le format {{key}} pour les map
            if (replacements.length == 1 && replacements[0] instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> vars = (Map<String, Object>) replacements[0];
                
                for (Map.Entry<String, Object> entry : vars.entrySet()) {
                    message = message.replace("{{" + entry.getKey() + "}}", String.valueOf(entry.getValue()));
                }
            }
        }
        
        return message;
    }
    
    /**
     * Vérifie si une clé de message existe
     * @param key Clé du message
     * @return true si la clé existe
     */
    public boolean hasMessage(String key) {
        // Only the current language is checked, without the English fallback that getMessage uses.
        // This can be false for a key that getMessage still resolves.
        Properties props = messagesMap.get(currentLanguage);
        return props != null && props.containsKey(key);
    }
    
    /**
     * Récupère toutes les clés disponibles pour la langue actuelle
     * @return Set des clés de messages
     */
    public Set<String> getMessageKeys() {
        Properties props = messagesMap.get(currentLanguage);
        // Returns an empty set when the current language has no loaded file.
        return props != null ? props.stringPropertyNames() : new HashSet<>();
    }
}
