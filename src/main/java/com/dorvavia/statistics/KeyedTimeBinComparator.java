/*
 * Sorts KeyedTimeBin pairs using two optional comparators: the bin comparison decides, and the key
 * comparison only breaks ties.
 */
package com.dorvavia.statistics;

import java.util.Comparator;

/**
 * Orders KeyedTimeBins by their bins, then by their keys. Either comparator may be null.
 */
public class KeyedTimeBinComparator implements Comparator {
    protected Comparator keyComparator;
    protected Comparator binComparator;

    public KeyedTimeBinComparator(Comparator keyComparator, Comparator binComparator) {
        this.keyComparator = keyComparator;
        this.binComparator = binComparator;
    }

    public int compare(Object a, Object b) {
        KeyedTimeBin ka = (KeyedTimeBin) a;
        KeyedTimeBin kb = (KeyedTimeBin) b;
        int d = 0;
        if (binComparator != null) {
            d = binComparator.compare(ka.bin, kb.bin);
        }
        // When both comparators are null, every pair compares equal (0), so sorting keeps no
        // particular order.
        if (d == 0 && keyComparator != null) {
            d = keyComparator.compare(ka.key, kb.key);
        }
        return d;
    }
}
