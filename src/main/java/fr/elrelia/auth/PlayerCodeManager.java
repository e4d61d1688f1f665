package fr.elrelia.auth;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gestionnaire de codes à usage unique pour la liaison de compte
 */
public class PlayerCodeManager {
    
    /**
     * 4 characters from a 36-symbol set give 36^4 = 1,679,616 possible codes.
     */
    private static final int CODE_LENGTH = 4;
    private static final long CODE_EXPIRATION_MS = 60 * 60 * 1000; // 60 minutes
    private static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    
    /**
     * SecureRandom keeps codes from being predictable from earlier ones.
     */
    private final Random random = new SecureRandom();
    
    public static class PlayerCode {
        public final String code;
        public final String playerName;
        public final long expirationTime;
        
        public PlayerCode(String code, String playerName, long expirationTime) {
            this.code = code;
            this.playerName = playerName;
            this.expirationTime = expirationTime;
        }
        
        public boolean isExpired() {
            // The comparison is strictly after expiry, so a code still counts at its exact
            // expiration millisecond.
            return System.currentTimeMillis() > expirationTime;
        }
    }
    
    private final ConcurrentHashMap<String, PlayerCode> codeRegistry = new ConcurrentHashMap<>();
    
    /**
     * Génère un nouveau code pour un joueur
     */
    public String generateCode(String playerName) {
        String code;
        
        // Générer un code unique
        do {
            // Retries until the code is unused. Expired entries that have not been cleaned up
            // still block their code.
            code = generateRandomCode();
        } while (codeRegistry.containsKey(code));
        
        // Enregistrer le code
        long expirationTime = System.currentTimeMillis() + CODE_EXPIRATION_MS;
        PlayerCode playerCode = new PlayerCode(code, playerName, expirationTime);
        codeRegistry.put(code, playerCode);
        
        return code;
    }
    
    /**
     * Vérifie si un code est valide
     * @return le nom du joueur si valide, null sinon
     */
    public String verifyCode(String code) {
        // A valid code is not removed here. Callers must call consumeCode after using it.
        PlayerCode playerCode = codeRegistry.get(code);
        
        if (playerCode == null) {
            return null; // Code inexistant
        }
        
        if (playerCode.isExpired()) {
            // Expired codes are removed when they are looked up. cleanupExpiredCodes handles codes
            // that are never looked up again.
            codeRegistry.remove(code);
            return null; // Code expiré
        }
        
        return playerCode.playerName;
    }
    
    /**
     * Consomme un code (l'utilise et le supprime)
     */
    public void consumeCode(String code) {
        // Does nothing for unknown or already removed codes.
        codeRegistry.remove(code);
    }
    
    /**
     * Récupère l'objet PlayerCode sans le consommer
     * Retourne null si le code n'existe pas ou a expiré
     */
    public PlayerCode getPlayerCode(String code) {
        PlayerCode playerCode = codeRegistry.get(code);
        
        if (playerCode != null && playerCode.isExpired()) {
            codeRegistry.remove(code);
            return null;
        }
        
        return playerCode;
    }
    
    /**
     * Nettoie les codes expirés
     */
    public void cleanupExpiredCodes() {
        codeRegistry.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
    
    /**
     * Génère un code aléatoire
     */
    private String generateRandomCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CHARSET.charAt(random.nextInt(CHARSET.length())));
        }
        return code.toString();
    }
}
