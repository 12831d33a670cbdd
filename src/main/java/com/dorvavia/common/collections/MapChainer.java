/*
 * Treats two maps as one, with the first map consulted first. Writes and removals go to both maps,
 * and reads fall back to the second map and copy a hit into the first. The entry set chains both
 * maps' entries; each half removes matching keys from the other map, and changes entry values in
 * the other map when it holds the key. A key present in both maps therefore appears twice during
 * iteration.
 */
package com.dorvavia.common.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Logical mirror of 2 maps into each other, ie, an <code>entrySet()</code>
 * iterator is used to point to the first map and then to the second map. 
 * Duplicates are thus possible, same as for iterators.
 */
public class MapChainer<K, V> extends AbstractMap<K, V> implements Map<K, V> {
    protected final Map<K, V> _map1;
    protected final Map<K, V> _map2;
    /**
     * It is built on the first entrySet call and then reused.
     */
    private transient Set<Map.Entry<K, V>> _entrySet;

    public static <K, V> MapChainer<K, V> chain(Map<K, V> map1, Map<K, V> map2) {
        return new MapChainer<K, V>(map1, map2);
    }

    public MapChainer(Map<K, V> map1, Map<K, V> map2) {
        _map1 = map1;
        _map2 = map2;
    }

    public V put(K key, V value) {
        if (value != null) { 
            // Both maps are written, and the first map's previous value takes priority. Example:
            // if map1 has a=1 and map2 has a=2, put(a,3) returns 1.
            return select(_map2.put(key, value), _map1.put(key, value));
        } else {
            throw new NullPointerException("Null value not allowed in chained map");
        }
    }

    public V get(Object key) {
        V o = _map1.get(key);

        // A null from the first map counts as a miss, so a hit in the second map is copied into
        // the first, and later reads stop at the first map.
        if (o == null) {
            o = _map2.get(key);

            if (o != null)
                _map1.put((K) key, o);
        }

        return o;
    }

    public V remove(Object key) {
        return select(_map2.remove(key), _map1.remove(key));
    }

    public boolean containsKey(Object key) {
        return _map1.containsKey(key) || _map2.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return _map1.containsValue(value) || _map2.containsValue(value);
    }

    public void clear() {
        _map1.clear();
        _map2.clear();
    }

    public boolean isEmpty() {
        return _map1.isEmpty() && _map2.isEmpty();
    }

    public Set<Map.Entry<K,V>> entrySet() {
	Set<Map.Entry<K,V>> es = _entrySet;
	// The second half has the maps swapped, so a removal through either half also clears the key
	// from the other map.
	return (es != null ? es : (_entrySet = 
		new SetChainer<Map.Entry<K,V>>(
			new EntrySetWrapper<K, V>(_map1, _map2),
			new EntrySetWrapper<K, V>(_map2, _map1))));
    }

    private V select(V secondary, V primary) {
        return (primary != null) ? primary : secondary;
    }

    private static class EntrySetWrapper<K, V> extends AbstractSet<Map.Entry<K,V>> {
	private final Map<K, V> _backingMap;
	private final Map<K, V> _mirrorMap;

	public EntrySetWrapper(Map<K, V> backingMap, Map<K, V> mirrorMap) {
	    _backingMap = backingMap;
	    _mirrorMap = mirrorMap;
	}

	public Iterator<Map.Entry<K,V>> iterator() {
	    return new EntryIterator();
	}

	/**
	 * Matches by key only; the entry's value is not compared.
	 */
	public boolean contains(Object o) {
	    if (o instanceof Map.Entry)
		return _backingMap.containsKey(((Map.Entry)o).getKey());
	    else
		return false;
	}

	public boolean remove(Object o) {
	    // Removal from the backing map needs both key and value to match, and only then is the key
	    // removed from the mirror, whatever its value is there.
	    if (_backingMap.entrySet().remove(o)) {
		_mirrorMap.remove(((Map.Entry)o).getKey());
		return true;
	    } else 
		return false;
	}

	public int size() {
	    return _backingMap.size();
	}

	public void clear() {
	    // Clears only the backing map; the mirror keeps its entries.
	    _backingMap.clear();
	}

	private class EntryIterator extends IteratorWrapper<Map.Entry<K, V>> {
	    /**
	     * Holds the last entry returned by next, so that remove knows which key to drop from the
	     * mirror.
	     */
	    private Map.Entry<K, V> _current;
	    
	    public EntryIterator() {
		super(_backingMap.entrySet().iterator());
	    }

	    public void remove() {
		_iterator.remove();
		
		_mirrorMap.remove(_current.getKey());
	    }

	    public Map.Entry<K, V> next() {
		_current = _iterator.next();
		
		return new MirrorEntryWrapper(_current);
	    }
	}

	private class MirrorEntryWrapper extends MapEntryWrapper<K, V> {
	    public MirrorEntryWrapper(Map.Entry<K, V> entry) {
		super(entry);
	    }
	    
	    public V setValue(V value) {
		V oldValue = super.setValue(value);
		
		K key = getKey();
		
		// The mirror only has existing keys updated; it is never given a new key.
		if (_mirrorMap.containsKey(key))
		    _mirrorMap.put(key, value);
		
		return oldValue;
	    }
	}
    }
}
