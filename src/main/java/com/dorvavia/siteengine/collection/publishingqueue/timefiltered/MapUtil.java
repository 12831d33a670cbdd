/*
 * Intersects maps by key, keeping the values from the later map.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import java.util.HashMap;
import java.util.Map;

public class MapUtil<K,V> {

    public Map<K, V> getIntersection(Map<K, V>[] filteredResultMaps) {
        Map<K, V> workingMap;

        // Folds left over the array; a single map is returned as is rather than copied, and an
        // empty array gives a new empty map.
        if (filteredResultMaps.length > 0) {
            workingMap = filteredResultMaps[0];

            for (int i=1; i<filteredResultMaps.length; ++i) {

                workingMap = getIntersection(workingMap, filteredResultMaps[i]);
            }

            return workingMap;
        } else {
            return new HashMap<K, V>();
        }
    }

    public Map<K, V> getIntersection(Map<K, V> map1, Map<K, V> map2) {
        Map<K, V> intersectionMap = new HashMap<K, V>();

        for (K key : map1.keySet()) {
            V value;

            // Keys whose value in map2 is null count as absent. Example: {a=1, b=2} with {b=3,
            // c=4} gives {b=3}.
            if ((value = map2.get(key)) != null) {
                intersectionMap.put(key, value);
            }
        }

        return intersectionMap;
    }

}
