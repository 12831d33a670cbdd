/*
 * Combines two time bin filters into one, and since it is itself a filter it can be nested to join
 * more than two conditions.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;

/**
 * Accepts what both filters accept; a null filter accepts everything.
 */
public class AndFilter implements TimeBinFilter {
    protected TimeBinFilter a;
    protected TimeBinFilter b;

    public AndFilter(TimeBinFilter a, TimeBinFilter b) {
        this.a = a;
        this.b = b;
    }

    public boolean accept(Object key, TimeBin bin) {
        // This short-circuits: b is asked only when a is null or has accepted the bin.
        return (a == null || a.accept(key, bin)) && (b == null || b.accept(key, bin));
    }
}
