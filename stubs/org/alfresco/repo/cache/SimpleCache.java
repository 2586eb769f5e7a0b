// Stand-in for the repository's SimpleCache: a bounded cache whose entries expire, kept by Caffeine.
package org.alfresco.repo.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collection;

/**
 * Here a class kept by Caffeine; in Alfresco, SimpleCache is an interface.
 */
public class SimpleCache<K extends Serializable, V> {

    private final Cache<K, V> cache;

    public SimpleCache(long maxItems, long timeToLiveSeconds) {
        this.cache = Caffeine.newBuilder().maximumSize(maxItems).expireAfterWrite(Duration.ofSeconds(timeToLiveSeconds)).build();
    }

    public V get(K key) {
        return this.cache.getIfPresent(key);
    }

    public void put(K key, V value) {
        this.cache.put(key, value);
    }

    public Collection<K> getKeys() {
        return this.cache.asMap().keySet();
    }
}
