/*
 * A time bin of keyed values, with every access guarded by the bin's own monitor. Values come in
 * through set or setField and go out through get, getKeys, getFieldNames, getField and toString.
 * add merges another TimeBinHashMap into this one when groups are summarized. transfer does
 * nothing and needTransfer is false, so a following group never takes these values over.
 */
package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinTimeBin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A time bin holding named values. Summarizing adds Integer and int[] values and keeps the
 * latest of other values.
 */
public class TimeBinHashMap implements TimeBin, ThinTimeBin {
    static final long serialVersionUID = -3094476925761843870L;

    protected HashMap map = new HashMap();

    public TimeBinHashMap() {
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized void set(String key, Object value) {
        map.put(key, value);
    }

    public synchronized Set getKeys() {
        // Returns a copy, so callers can iterate the keys without holding this bin's lock while
        // other threads change the map.
        return new HashSet(map.keySet());
    }

    public TimeBin create() {
        return new TimeBinHashMap();
    }

    public void transfer(TimeBin source) {
    }

    public synchronized void add(TimeBin source) {
        // The source must be a TimeBinHashMap, or this cast throws ClassCastException; the source
        // is locked as well so its map cannot change while it is read.
        TimeBinHashMap src = (TimeBinHashMap) source;
        synchronized (src) {
            for (Iterator i = src.map.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                Object v = src.map.get(key);
                Object old = map.get(key);
                // Integers are summed only when both sides are Integers; any other value from the
                // source replaces the old one, so an old "a" and a new "b" leave "b".
                if (v instanceof Integer && old instanceof Integer) {
                    v = new Integer(((Integer) old).intValue() + ((Integer) v).intValue());
                } else if (v instanceof int[]) {
                    // The clone keeps the source's array out of this bin, and the sum runs only up
                    // to the shorter length, so it keeps the source's length: source {1,2,3} and
                    // old {10,20} give {11,22,3}.
                    int[] sum = ((int[]) v).clone();
                    if (old instanceof int[]) {
                        int[] o = (int[]) old;
                        for (int j = 0; j < sum.length && j < o.length; j++) {
                            sum[j] += o[j];
                        }
                    }
                    v = sum;
                }
                map.put(key, v);
            }
        }
    }

    public void informNow(long now) {
    }

    public boolean needTransfer(long now) {
        return false;
    }

    public synchronized String[] getFieldNames() {
        String[] names = new String[map.size()];
        int n = 0;
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            names[n++] = String.valueOf(i.next());
        }
        return names;
    }

    public synchronized String getField(String fieldName) {
        Object v = map.get(fieldName);
        if (v instanceof int[]) {
            // An int[] shows only its first element, and an empty array gives null.
            return ((int[]) v).length > 0 ? String.valueOf(((int[]) v)[0]) : null;
        }
        return v == null ? null : String.valueOf(v);
    }

    public void setField(String fieldName, String value) {
        set(fieldName, value);
    }

    public synchronized String toString() {
        StringBuffer buf = new StringBuffer();
        String[] names = getFieldNames();
        for (int i = 0; i < names.length; i++) {
            buf.append(names[i] + "=" + getField(names[i]) + " ");
        }
        return buf.toString();
    }
}
