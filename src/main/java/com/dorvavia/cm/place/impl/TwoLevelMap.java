/*
 * Stores values under a pair of keys as a HashMap from the first key to an inner HashMap keyed by
 * the second. put creates the inner map the first time a first key is seen. Lookups return null
 * when either level is missing.
 */
package com.dorvavia.cm.place.impl;

import java.util.HashMap;

public class TwoLevelMap
{
    /**
     * Public, so callers can reach and change the nested maps directly.
     */
    public HashMap map;
    public TwoLevelMap()
    {
        this.map = new HashMap();
    }
    
    public void put(Object key0, Object key1, Object value)
    {
        HashMap m = (HashMap)map.get(key0);

        if (m == null) {
            m = new HashMap();
            map.put(key0, m);
        }

        m.put(key1, value);
    }
    
    public Object get(Object key0, Object key1)
    {
        HashMap m = (HashMap)map.get(key0);

        if (m == null) {
            return null;
        } else {
            return m.get(key1);
        }
    }

    /**
     * Returns the inner map itself, or null; changes to it show up in this map.
     */
    public HashMap get(Object key0)
    {
        return (HashMap)map.get(key0);
    }

    public String toString()
    {
        return map.toString();
    }
}
