/*
 * Maps each key to a list of distinct values kept in insertion order. get returns an iterator over
 * that list, or an empty one for an unknown key. remove never drops a key, and keySet is the live
 * key view of the internal map.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.util.EmptyIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class MultiMap {
	protected static final String CLASS = MultiMap.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	HashMap internalMap = new HashMap();

	/**
	 * Duplicates are detected with List.contains, an equals-based linear scan. Putting an equal
	 * value twice keeps only the first.
	 */
	public void put(Object key, Object value) {
		List values = (List) internalMap.get(key);
		if (values == null) {
			values = new ArrayList();
			internalMap.put(key, values);
		}
		if (!values.contains(value)) {
			values.add(value);
		}
	}

	public Iterator get(Object key) {
		Iterator result = new EmptyIterator();
		List values = (List) internalMap.get(key);
		if (values != null) {
			result = values.iterator();
		}
		return result;
	}

	/**
	 * The key stays even when its list becomes empty, so keySet still returns it and get yields an
	 * empty iterator.
	 */
	public void remove(Object key, Object value) {
		List values = (List) internalMap.get(key);
		if (values != null) {
			values.remove(value);
		}
	}

	public Set keySet() {
		return internalMap.keySet();
	}
}
