/*
 * Builds the backing map for a size-bounded cache that drops entries oldest-inserted first. After
 * each put, the map's eviction hook asks the outer removeEldestEntry check, then walks from the
 * oldest entry and removes entries one at a time while that check still holds, counting each as
 * dropped and passing it to onPushOut before removal.
 */
package com.dorvavia.common.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of LRI (i.e. least recently inserted) cache. Entries are kept in insertion
 * order and the oldest ones are pushed out first.
 */
public class LRICache<K, V> extends AbstractLinkedHashMap<K, V> {
    public static final float DEFAULT_LOAD_FACTOR = 0.75f;

    public LRICache(int maxEntries) {
        this(maxEntries, DEFAULT_LOAD_FACTOR);
    }

    public LRICache(int maxEntries, float loadFactor) {
        this(maxEntries, loadFactor, new Statistics());
    }

    public LRICache(final int maxEntries, final float loadFactor, Statistics statistics) {
        super(maxEntries, loadFactor, statistics);
    }

    @Override
    protected Map<K, V> createMap(final int maxEntries, final float loadFactor, final Statistics statistics) {
        // The initial capacity is capped at Short.MAX_VALUE so a large maxEntries does not
        // preallocate a huge table, and the false flag keeps insertion order, so reads never
        // reorder entries.
        return new LinkedHashMap<K, V>(Math.min(maxEntries, Short.MAX_VALUE), loadFactor, false) {
            @Override
            @SuppressWarnings("OverwrittenKey")
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                if (LRICache.this.removeEldestEntry(eldest)) {
                    Iterator<Map.Entry<K, V>> iterator = entrySet().iterator();
                    eldest = iterator.hasNext() ? iterator.next() : null;
                    while (LRICache.this.removeEldestEntry(eldest)) {
                        statistics.incDroppedEntries();
                        onPushOut(eldest);
                        iterator.remove();

                        eldest = iterator.hasNext() ? iterator.next() : null;
                    }
                }

                // Returning false leaves all removal to the loop above, so LinkedHashMap never
                // drops an extra entry on its own.
                return false;
            }
        };
    }
}
