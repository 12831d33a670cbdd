package com.dorvavia.common.collections;

import java.util.Map;

/**
 * A map holding at most a maximum number of entries.
 */
public interface SizeLimitedMap<K, V> extends Map<K, V> {

    int getMaxSize();

    void setMaxSize(int maxEntries);
}
