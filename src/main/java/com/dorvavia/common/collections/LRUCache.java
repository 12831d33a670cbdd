/*
 * Builds the backing map for a size-bounded cache on a Guava cache, whose asMap view supplies the
 * Map operations. Guava removes entries once the maximumSize bound is reached, and the removal
 * listener forwards only those evictions to onPushOut. A non-positive maxEntries gives an EmptyMap
 * instead.
 */
package com.dorvavia.common.collections;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Least recently used cache.
 *
 * It will drop all pushed out values.
 *
 * The callback method onPushOut() will be triggered for every evicted element.
 *
 */
public class LRUCache<K, V> extends AbstractLinkedHashMap<K, V> {
    private static final long serialVersionUID = 4191169733339996538L;

    public static final float DEFAULT_LOAD_FACTOR = 0.75f;

    public LRUCache(int maxEntries) {
        this(maxEntries, DEFAULT_LOAD_FACTOR);
    }

    public LRUCache(int maxEntries, float loadFactor) {
        this(maxEntries, loadFactor, new Statistics());
    }

    public LRUCache(int maxEntries, float loadFactor, Statistics statistics) {
        super(maxEntries, loadFactor, statistics);
    }

    @Override
    protected Map<K, V> createMap(int maxEntries, float loadFactor, final Statistics statistics) {
        // The bound is enforced by Guava's maximumSize, which evicts less recently used entries,
        // not by code in this class.
        if (maxEntries > 0) {
            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
            ConcurrentMap<K, V> cache = builder.maximumSize(maxEntries)
                    .removalListener(new RemovalListener<K, V>() {
                        @Override
                        public void onRemoval(
                                RemovalNotification<K, V> notification) {
                            // wasEvicted is false for explicit removals and replaced values, so
                            // only entries dropped for size reach onPushOut, each wrapped in a new
                            // MapEntry.
                            if (notification.wasEvicted())
                                onPushOut(new MapEntry<>(notification
                                                                 .getKey(), notification.getValue()));
                        }
                    })
                    .build().asMap();
            return cache;

        } else {
            // With zero or negative maxEntries nothing is kept, and the empty map's push-out
            // callback is routed to this cache's onPushOut.
            return new EmptyMap<K, V>() {
                @Override
                public void onPushOut(Map.Entry<K, V> entry) {
                    LRUCache.this.onPushOut(entry);
                }
            };

        }
    }
}
