/*
 * Issues and checks three-part tokens signed with HMAC-SHA256 under one key fixed at construction.
 * generateToken joins a constant header segment with a JSON payload holding userId, username,
 * isAdmin, iat and exp (in seconds), then appends the signature. Every read path goes through
 * parsePayload, which recomputes the signature over the first two segments and decodes the payload
 * only when it matches. validateToken and the getters then reject tokens whose exp lies in the
 * past.
 */
package fr.elrelia.auth;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestionnaire de tokens JWT (JSON Web Tokens) minimaliste basé sur HMAC-SHA256.
 * Couvre la génération et la validation de tokens signés.
 */
public class JWTManager {

    /**
     * Uses the URL-safe alphabet without '=' padding, and the matching URL decoder also accepts
     * unpadded segments.
     */
    private static final Base64.Encoder BASE64_URL_ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder BASE64_URL_DECODER = Base64.getUrlDecoder();
    /**
     * Computed once in the static block because the header never changes.
     */
    private static final String HEADER_SEGMENT;

    static {
        JSONObject header = new JSONObject();
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        HEADER_SEGMENT = BASE64_URL_ENCODER.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8));
    }

    private final SecretKey secretKey;
    private final long expirationTime;

    public JWTManager(String secret, int expirationHours) {
        // Assurer que la clé fait au moins 32 octets (256 bits) pour HMAC-SHA256
        String paddedSecret = secret;
        if (secret.length() < 32) {
            // Short secrets are right-padded to 32 characters with '0'; for example "abc" becomes
            // "abc" followed by 29 zeros.
            paddedSecret = String.format("%-32s", secret).replace(' ', '0');
        }

        byte[] keyBytes = paddedSecret.getBytes(StandardCharsets.UTF_8);
        byte[] finalKey = new byte[32];
        // Copies at most 32 bytes, so longer secrets are cut off and the key is always exactly 256
        // bits.
        System.arraycopy(keyBytes, 0, finalKey, 0, Math.min(keyBytes.length, 32));

        this.secretKey = new SecretKeySpec(finalKey, "HmacSHA256");
        // Converts hours to milliseconds: 24 hours gives 86,400,000.
        this.expirationTime = expirationHours * 60 * 60 * 1000L; // ms
    }

    /**
     * Génère un token JWT
     */
    public String generateToken(int userId, String username, boolean isAdmin) {
        JSONObject payload = new JSONObject();
        long nowMillis = System.currentTimeMillis();

        payload.put("userId", userId);
        payload.put("username", username);
        payload.put("isAdmin", isAdmin);
        // iat and exp are stored in whole seconds, which is the unit validateToken compares
        // against.
        payload.put("iat", nowMillis / 1000L);
        payload.put("exp", (nowMillis + expirationTime) / 1000L);

        String payloadSegment = base64UrlEncode(payload.toString().getBytes(StandardCharsets.UTF_8));
        String unsignedToken = HEADER_SEGMENT + "." + payloadSegment;

        // The signature covers the header and payload segments joined by a dot, exactly as
        // parsePayload rebuilds them.
        return unsignedToken + "." + computeSignature(unsignedToken);
    }

    /**
     * Valide un token JWT et retourne les claims
     * @return JSONObject avec les claims si valide, null sinon
     */
    public JSONObject validateToken(String token) {
        JSONObject claims = parsePayload(token);
        if (claims == null) {
            return null;
        }

        long nowSeconds = System.currentTimeMillis() / 1000L;
        long exp = claims.optLong("exp", -1);
        // A token without exp reads as -1 and is always rejected. A token is still accepted during
        // the very second equal to its exp.
        if (exp < nowSeconds) {
            return null;
        }

        return claims;
    }

    /**
     * Extrait l'ID utilisateur depuis un token
     */
    public Integer getUserId(String token) {
        JSONObject claims = validateToken(token);
        if (claims != null && claims.has("userId")) {
            // The has check matters because optInt would return 0 for a missing claim.
            return claims.optInt("userId");
        }
        return null;
    }

    /**
     * Extrait le nom d'utilisateur depuis un token
     */
    public String getUsername(String token) {
        JSONObject claims = validateToken(token);
        return claims != null ? claims.optString("username", null) : null;
    }

    /**
     * Vérifie si l'utilisateur est admin depuis un token
     */
    public Boolean isAdmin(String token) {
        JSONObject claims = validateToken(token);
        if (claims != null && claims.has("isAdmin")) {
            return claims.optBoolean("isAdmin");
        }
        return null;
    }

    /**
     * Vérifie si un token est expiré
     */
    public boolean isTokenExpired(String token) {
        // Unlike validateToken, this returns true for malformed or wrongly signed tokens as well,
        // so "expired" here also covers "not valid".
        JSONObject claims = parsePayload(token);
        if (claims == null) {
            return true;
        }

        long nowSeconds = System.currentTimeMillis() / 1000L;
        return claims.optLong("exp", -1) < nowSeconds;
    }

    private JSONObject parsePayload(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }

        // A token that does not split into exactly three segments is rejected before any signature
        // work.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }

        String unsignedToken = parts[0] + "." + parts[1];
        // The signature is recomputed from the segments exactly as received, so any change to the
        // header or payload text produces a mismatch.
        if (!computeSignature(unsignedToken).equals(parts[2])) {
            return null;
        }

        try {
            byte[] decodedPayload = base64UrlDecode(parts[1]);
            return new JSONObject(new String(decodedPayload, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private String base64UrlEncode(byte[] data) {
        return BASE64_URL_ENCODER.encodeToString(data);
    }

    private byte[] base64UrlDecode(String value) {
        return BASE64_URL_DECODER.decode(value);
    }

    private String computeSignature(String data) {
        try {
            // A new Mac is created on each call, because JCA Mac instances hold state and are not
            // safe to share across threads.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            byte[] signed = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return base64UrlEncode(signed);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Every Java platform must provide HmacSHA256, so this unchecked error only surfaces
            // in an environment that lacks it or rejects the key.
            throw new IllegalStateException("Failed to compute JWT signature", e);
        }
    }
}
