package fr.elrelia.stripe;

/**
 * Configuration Stripe pour le plugin
 * Les clés et URLs sont chiffrées pour éviter toute modification
 */
public class StripeConfig {
    
    // Clés et URLs chiffrées
    private static final String ENC_SERVICE_URL = "u4xulvEYeKX4PhjDv50bF/awwjrTZt+v798jDrYi2DoJTtT1RK6N/4ctOJN3nhkg";
    private static final String ENC_PUBLISHABLE_KEY = "gCJ7naPb7+H9IVFGfYy3fbz/pEPtpC4r9fIDkhzoZ+U5wUWJdJIfnjickfaemOOa166z2Y3mk22IY50FVc1qWZbVPtgqtYRaVnA4XjDi8q1YD3fRTJoWTIsgqfdT1bd78RHvfzgVtFkNskdmAN1APw==";
    
    // Hashes d'intégrité
    private static final String HASH_SERVICE_URL = "cNq0IpIMgGjxce+YESKCOprBsQ40ZAlgVW2OhNtNOvs=";
    private static final String HASH_PUBLISHABLE_KEY = "8lAiAO3+CqC8W8SpoaHlEENpf0S1ZoCZzTSspDUw2GI=";
    
    // Valeurs déchiffrées au runtime
    public static final String STRIPE_SERVICE_URL;
    public static final String STRIPE_PUBLISHABLE_KEY;
    
    /**
     * Pourcentage de commission prélevé par la plateforme sur chaque vente (20%)
     */
    public static final int PLATFORM_FEE_PERCENT = 20;
    
    static {
        // Any failure in decryption or in the hash checks leaves this static block by throwing, so
        // the class fails to load and every later use of StripeConfig fails as well.
        try {
            // Déchiffrer les configurations
            STRIPE_SERVICE_URL = SecureConfig.decrypt(ENC_SERVICE_URL);
            STRIPE_PUBLISHABLE_KEY = SecureConfig.decrypt(ENC_PUBLISHABLE_KEY);
            
            // Vérifier l'intégrité
            if (!SecureConfig.verifyIntegrity(STRIPE_SERVICE_URL, HASH_SERVICE_URL)) {
                throw new SecurityException("Stripe Service URL integrity check failed - configuration tampered!");
            }
            if (!SecureConfig.verifyIntegrity(STRIPE_PUBLISHABLE_KEY, HASH_PUBLISHABLE_KEY)) {
                throw new SecurityException("Stripe Publishable Key integrity check failed - configuration tampered!");
            }
            
        } catch (SecurityException e) {
            // Rethrown unchanged so that the generic catch below does not wrap the integrity
            // messages a second time.
            throw e; // Re-lancer les exceptions de sécurité
        } catch (Exception e) {
            throw new SecurityException("Failed to initialize Stripe configuration - possible tampering detected", e);
        }
    }
    
    /**
     * Vérifie si Stripe est correctement configuré
     */
    public static boolean isConfigured() {
        // Passing the integrity checks does not rule out placeholder values, so this returns false
        // while either decrypted value still contains a placeholder marker.
        return !STRIPE_SERVICE_URL.contains("your-stripe-service") && 
               !STRIPE_PUBLISHABLE_KEY.contains("YOUR_PUBLISHABLE_KEY");
    }
    
    /**
     * Obtient le statut de configuration
     */
    public static String getConfigurationStatus() {
        if (!isConfigured()) {
            return "⚠️ Stripe non configuré - Contactez le développeur du plugin";
        }
        return "✓ Stripe configuré et prêt";
    }
}
