package com.dorvavia.statistics;

/**
 * Selects the time bins to keep when copying a time bin group.
 */
public interface TimeBinFilter {
    public boolean accept(Object key, TimeBin bin);
}
