// Stand-in for the repository's cache factory: makes a named cache from the settings
// <name>.maxItems and <name>.timeToLiveSeconds.
package org.alfresco.repo.cache;

import java.io.Serializable;
import java.util.Properties;

public class CacheFactory {

    private final Properties properties;

    public CacheFactory(Properties properties) {
        this.properties = properties;
    }

    public <K extends Serializable, V> SimpleCache<K, V> createCache(String cacheName) {
        return new SimpleCache<>(Long.parseLong(this.properties.getProperty(cacheName + ".maxItems")),
                Long.parseLong(this.properties.getProperty(cacheName + ".timeToLiveSeconds")));
    }
}
