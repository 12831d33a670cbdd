package com.dorvavia.common.collections;

import java.util.Map;

/**
 * A map that counts its additions, removals, hits and misses.
 */
public interface StatisticsMap<K, V> extends Map<K, V> {

    CollectionStatistics getStatistics();

    void resetStatistics();
}
