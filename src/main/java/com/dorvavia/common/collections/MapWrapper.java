package com.dorvavia.common.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map wrapper that can be subclassed in order to implement any features the
 * map itself may need. Simply modify the methods in the subclass.
 * 
 * <h3>Example</h3>
 * 
 * Example of a wrapped map that only decorates {@link Map#get(Object)} and
 * toString().
 * 
 * <code>
 * class X extends MapWrapper<String, String> {
 * 
 *     public X() {
 * 	       super(new HashMap<String, String>());
 *     }
 * 
 *     public String get(Object key) {
 *    	   return "blur:" + super.get(key);
 *     }
 * 
 *     public String toString() {
 *    	   return "x:" + super.toString();
 *     }
 * }
 * </code>
 */
public class MapWrapper<K, V> implements Map<K, V> {
    /**
     * Every call delegates here. Overriding one method does not change the others; for example,
     * putAll bypasses an overridden put.
     */
    private final Map<K, V> _map;

    public MapWrapper(Map<K, V> map) {
        _map = map;
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        _map.putAll(map);
    }

    public V put(K key, V value) {
        return _map.put(key, value);
    }

    public V get(Object key) {
        return _map.get(key);
    }

    public V remove(Object key) {
        return _map.remove(key);
    }

    public Collection<V> values() {
        return _map.values();
    }

    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return _map.containsValue(value);
    }

    public void clear() {
        _map.clear();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return _map.entrySet();
    }

    public int size() {
        return _map.size();
    }

    public Set<K> keySet() {
        return _map.keySet();
    }

    public boolean isEmpty() {
        return _map.isEmpty();
    }

    public String toString() {
        return _map.toString();
    }

    /**
     * Equal to any map with the same entries, including the wrapped map itself.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        else
            return _map.equals(o);
    }

    public int hashCode() {
        return _map.hashCode();
    }
}
