package com.dorvavia.common.collections;

import java.util.Set;

/**
 * A set that counts its additions, removals, hits and misses.
 */
public interface StatisticsSet<E> extends Set<E> {

    CollectionStatistics getStatistics();

    void resetStatistics();
}
