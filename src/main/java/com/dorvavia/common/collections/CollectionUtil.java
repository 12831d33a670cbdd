/*
 * Static helpers for collections: null-or-empty checks, membership of int arrays, joining a map
 * into a string, read-only entries and copying an Iterable into a list.
 */
package com.dorvavia.common.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionUtil {
    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean containsAll(Collection<?> c, int[] values) {
        for(int i = 0; i < values.length; i++) {
            // Each int is boxed to an Integer before contains is called; an empty values array
            // returns true.
            if(!c.contains(values[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * TO String method for Maps
     */
    public static String toString(Map<?, ?> map, String separator, String entrySeperator) {
        Iterator<?> keys = map.keySet().iterator();
        
        StringBuffer string = new StringBuffer();
        
        // The entry separator goes only between entries: {a=1, b=2} with "=" and ", " gives "a=1,
        // b=2", and an empty map gives "".
        if(keys.hasNext()) {
            Object key = keys.next();
            
            string.append(key + separator + map.get(key));
            
            while(keys.hasNext()) {
                key = keys.next();
                
                string.append(entrySeperator + key + separator + map.get(key));
            }
        }
        
        return string.toString();
    }
    
    public static <K, V> Map.Entry<K, V> unmodifiableMapEntry(final Map.Entry<K, V> entry) {
        // A null entry gives null; otherwise setValue throws and the rest is left to
        // MapEntryWrapper.
        return entry != null ? new MapEntryWrapper<K, V>(entry) {
            public V setValue(V value) {
                throw new UnsupportedOperationException("Update not allowed!");
            }
        }
        :
        null;
    }
    
    /**
     * Copies the elements, in iteration order, into a new ArrayList.
     */
    public static <E> List<E> list(Iterable<E> iterable) {
        ArrayList<E> list = new ArrayList<E>();
        
        for(E object : iterable) {
            list.add(object);
        }
        
        return list;
    }
}
