package com.dorvavia.common.lang;

/**
 * Provides the current time in milliseconds.
 */
public class CurrentTimeProvider {    
    /**
     * Being an instance method, a subclass can override it to supply other times.
     */
    public long getTime() {
        return System.currentTimeMillis();
    }
}
