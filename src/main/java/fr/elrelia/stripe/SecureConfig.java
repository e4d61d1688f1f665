package fr.elrelia.stripe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Déchiffrement des valeurs de configuration Stripe (AES, IV en tête du texte chiffré).
 * La clé est celle du déploiement (variable d'environnement ELRELIA_SECURE_KEY, en Base64) :
 * sans elle, decrypt échoue et StripeConfig reste refusé.
 */
public final class SecureConfig {

    private static final String KEY_VARIABLE = "ELRELIA_SECURE_KEY";

    private SecureConfig() {
        // Utility class - prevent instantiation
    }

    public static String decrypt(String encrypted) throws Exception {
        String deploymentKey = System.getenv(KEY_VARIABLE);
        if (deploymentKey == null || deploymentKey.isBlank()) {
            throw new IllegalStateException("No deployment key (" + KEY_VARIABLE + ") to decrypt the configuration");
        }
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(deploymentKey.trim()), "AES"),
            new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * Vérifie que la valeur a l'empreinte SHA-256 attendue (Base64)
     */
    public static boolean verifyIntegrity(String value, String expectedHash) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        return MessageDigest.isEqual(hash, Base64.getDecoder().decode(expectedHash));
    }
}
