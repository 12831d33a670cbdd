package com.dorvavia.common.collections;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Conversions between Dictionary and Map.
 */
public class DictionaryUtil {
    /**
     * Copies the map into a Hashtable; null keys or values throw NullPointerException.
     */
    public static <K, V> Dictionary<K, V> mapToDictionary(Map<K, V> map) {
        return new Hashtable<K, V>(map);
    }

    public static <K, V> Map<K, V> dictionaryToMap(Dictionary<K, V> dictionary) {
        Map<K, V> map = new HashMap<K, V>();

        for (Enumeration<K> keys = dictionary.keys(); keys.hasMoreElements();) {
            K key = keys.nextElement();
            map.put(key, dictionary.get(key));
        }

        return map;
    }
}
