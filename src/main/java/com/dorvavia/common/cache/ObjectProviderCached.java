/*
 * Wraps another provider and reuses its last value until the timeout has elapsed since that value
 * was fetched.
 */
package com.dorvavia.common.cache;

public class ObjectProviderCached<T> implements ObjectProvider<T> {

    private final ObjectProvider<T> objectProvider;

    private final int timeOutInMilliSeconds;

    private long lastTimeExecutedGetObject;

    private T object = null;

    public ObjectProviderCached(ObjectProvider<T> objectProvider,
            long timeOutInMilliSeconds) {
        this.objectProvider = objectProvider;
        this.timeOutInMilliSeconds = (int)timeOutInMilliSeconds;
    }

    @Override
    public T fetch() {
        long currentTime = System.currentTimeMillis();

        // Refetches when nothing is cached, so a null result is never reused, or when time has run
        // out. With a timeout of 5000 and a fetch at 1000, the value is reused through 6000 and
        // refetched from 6001.
        if (object == null ||
            (currentTime > lastTimeExecutedGetObject + timeOutInMilliSeconds)) {
            object = objectProvider.fetch();
            lastTimeExecutedGetObject = System.currentTimeMillis();
        }

        return object;
    }

}
