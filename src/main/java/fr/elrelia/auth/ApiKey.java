/*
 * Holds one dashboard API key. The constructor draws a random UUID id and a secret made of "csm_"
 * plus 32 random bytes, and records the creation time; after that, only the name, last-use time,
 * use counter and active flag change.
 */
package fr.elrelia.auth;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

/**
 * Une API key du dashboard : un identifiant public et un secret commençant par "csm_"
 */
public class ApiKey {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;
    private final String key;
    private String name;
    private final String createdBy;
    private final long createdAt;
    /**
     * Stays 0 until markAsUsed is first called.
     */
    private long lastUsedAt;
    private long usageCount;
    private boolean active;

    public ApiKey(String name, String createdBy) {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        this.id = UUID.randomUUID().toString();
        // 32 bytes encode to 43 URL-safe Base64 characters without padding, so every key is 47
        // characters long and uses - and _ instead of + and /.
        this.key = "csm_" + Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        this.name = name;
        this.createdBy = createdBy;
        this.createdAt = System.currentTimeMillis();
        this.active = true;
    }

    public String getId() { return id; }
    public String getKey() { return key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCreatedBy() { return createdBy; }
    public long getCreatedAt() { return createdAt; }
    public long getLastUsedAt() { return lastUsedAt; }
    public long getUsageCount() { return usageCount; }
    public boolean isActive() { return active; }

    /**
     * Enregistre une utilisation (date, compteur)
     */
    public void markAsUsed() {
        this.lastUsedAt = System.currentTimeMillis();
        this.usageCount++;
    }

    public void revoke() {
        // There is no way back: no method sets active to true again.
        this.active = false;
    }
}
