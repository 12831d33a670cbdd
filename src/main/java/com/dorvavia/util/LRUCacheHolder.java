package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * <p>
 * A container class for cache elements. Used in an internal
 * way in LRUCache.

 *
 */

@PublicApi
public class LRUCacheHolder {

    /**
     * Create a new cache entry container.
     * @param key the key of the element
     * @param value the value of the element
     * @param cnt the start cnt value.    
     * @see LRUCache
     */
    public LRUCacheHolder(Object key, Object value, int cnt) {
        this.key = key;
        this.value = value;
        this.cnt = cnt;
        // Touching here makes a new holder's creation time count as its first access.
        touch();
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * cnt is the entry's remaining life. Each insert sweep that passes the entry decrements it; at
     * 0, the slot is reused.
     */
    public int getCnt() {
        return cnt;
    }
    
    /**
     * Time when the element was touched. Touch time is changed 
     * (by the touch method in this class) each time the element is 
     * accessed or stored in the cache.
     * @see #touch()
     */
    public long getLastAccessTime() {
        return lastAccessTime;
    }
    
    /**
     * Changes the touch time of the cache element. will be called inside
     * caches upon access (get, put) of the element. This method can also safely
     * be used outside caches.
     */
    public void touch() {
        // This is wall-clock time in milliseconds, and removeOlderThan compares against it. A
        // system clock change shifts which entries count as old.
        lastAccessTime = System.currentTimeMillis();
    }
    
    // The key.
    Object key;

    // The value.
    Object value;

    // The times the entry can be decremented before removal.
    int cnt;

    // the last access time for removal.
    protected long lastAccessTime;
}
