package com.dorvavia.common.collections;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A pool of shared instances: get returns the pooled instance equal to the given one, pooling the
 * given one if none is. Instances are held weakly and leave the pool once nobody refers to them.
 */
public class WeakReferencePool<E> {
    private final Map<E, WeakReference<E>> _pool;

    public WeakReferencePool() {
        _pool = new WeakHashMap<E, WeakReference<E>>();
    }

    public WeakReferencePool(int initialCapacity) {
        _pool = new WeakHashMap<E, WeakReference<E>>(initialCapacity);
    }

    public synchronized E get(E object) {
        WeakReference<E> ref = _pool.get(object);
        E pooled = ref != null ? ref.get() : null;

        if (pooled == null) {
            pooled = object;
            _pool.put(object, new WeakReference<E>(object));
        }

        return pooled;
    }
}
