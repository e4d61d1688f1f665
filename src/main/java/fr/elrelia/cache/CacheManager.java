package fr.elrelia.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory cache whose entries expire after a fixed time to live.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class CacheManager<K, V> {

    private final long ttlMillis;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    private record Entry<V>(V value, long expiresAt) {
        boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }

    public CacheManager(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /**
     * @return the cached value, or null when absent or expired
     */
    public V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    public void put(K key, V value) {
        entries.put(key, new Entry<>(value, System.currentTimeMillis() + ttlMillis));
    }

    public void remove(K key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }

    /**
     * @return the number of entries that have not expired
     */
    public int size() {
        entries.values().removeIf(Entry::isExpired);
        return entries.size();
    }
}
