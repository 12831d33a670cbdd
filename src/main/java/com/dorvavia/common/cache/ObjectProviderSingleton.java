/*
 * Computes a value once with fetchSingleton under double-checked locking and returns it on each
 * later fetch.
 */
package com.dorvavia.common.cache;

public abstract class ObjectProviderSingleton<T> implements ObjectProvider<T> {
    private Object mutex = new Object();

    /**
     * Volatile, so a thread that reads a non-null value also sees it fully built.
     */
    private volatile T singleton;

    @Override
    public T fetch() throws UnableToFetchObjectException {

        if (singleton == null) {
            synchronized (mutex) {
                if (singleton == null) {
                    singleton = fetchSingleton();
                }
            }
        }

        return singleton;
    }

    protected abstract T fetchSingleton();
}
