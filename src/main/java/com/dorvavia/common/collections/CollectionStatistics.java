/*
 * Read-only view of a collection's counters, hit rate, size and most recent keys given as strings.
 */
package com.dorvavia.common.collections;

public interface CollectionStatistics {

    long getAddedEntries();

    long getRemovedEntries();

    long getHits();

    long getMisses();

    int getHitPercentage();
    
    int getSize();

    String getLatestAdded();

    String getLatestRemoved();

    String getLatestHit();

    String getLatestMiss();

}
