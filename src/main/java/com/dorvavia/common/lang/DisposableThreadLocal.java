package com.dorvavia.common.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A thread local whose values, in all threads, can be dropped at once with {@link #destroy()},
 * e.g. when a web application stops, so that no thread keeps them (or their class loader) alive.
 */
public class DisposableThreadLocal<T> {
    private final ThreadLocal<Holder<T>> _local = new ThreadLocal<Holder<T>>();

    /**
     * The holders of all threads that used this thread local; a holder leaves once its thread is
     * gone.
     */
    private final Map<Holder<T>, Boolean> _holders =
        Collections.synchronizedMap(new WeakHashMap<Holder<T>, Boolean>());

    /**
     * The value of a thread that has not set one; null unless overridden.
     */
    protected T initialValue() {
        return null;
    }

    public T get() {
        Holder<T> holder = holder();

        if (!holder._set) {
            holder._value = initialValue();
            holder._set = true;
        }

        return holder._value;
    }

    public void set(T value) {
        Holder<T> holder = holder();

        holder._value = value;
        holder._set = true;
    }

    /**
     * Removes the value of the current thread; a later get gives the initial value again.
     */
    public void remove() {
        Holder<T> holder = _local.get();

        if (holder != null) {
            _local.remove();
            _holders.remove(holder);
        }
    }

    /**
     * Drops the values of all threads.
     */
    public void destroy() {
        List<Holder<T>> holders;

        synchronized (_holders) {
            holders = new ArrayList<Holder<T>>(_holders.keySet());
        }

        for (Holder<T> holder : holders) {
            holder._set = false;
            holder._value = null;
        }

        remove();
    }

    private Holder<T> holder() {
        Holder<T> holder = _local.get();

        if (holder == null) {
            holder = new Holder<T>();
            _local.set(holder);
            _holders.put(holder, Boolean.TRUE);
        }

        return holder;
    }

    private static class Holder<T> {
        volatile T _value;
        volatile boolean _set;
    }
}
