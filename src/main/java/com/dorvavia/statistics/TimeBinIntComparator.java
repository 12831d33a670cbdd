package com.dorvavia.statistics;

import java.util.Comparator;

/**
 * Orders TimeBinInts by value, largest first when descending. A null bin counts as 0.
 */
public class TimeBinIntComparator implements Comparator {
    protected boolean descending;

    public TimeBinIntComparator(boolean descending) {
        this.descending = descending;
    }

    public int compare(Object a, Object b) {
        int va = a == null ? 0 : ((TimeBinInt) a).get();
        int vb = b == null ? 0 : ((TimeBinInt) b).get();
        int d = va < vb ? -1 : (va == vb ? 0 : 1);
        return descending ? -d : d;
    }
}
