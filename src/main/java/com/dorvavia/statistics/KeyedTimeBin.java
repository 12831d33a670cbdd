package com.dorvavia.statistics;

/**
 * A time bin together with its key, for sorting.
 */
public class KeyedTimeBin {
    public Object key;
    public TimeBin bin;

    public KeyedTimeBin(Object key, TimeBin bin) {
        this.key = key;
        this.bin = bin;
    }

    public String toString() {
        return key + "=" + bin;
    }
}
