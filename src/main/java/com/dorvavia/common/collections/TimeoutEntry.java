/*
 * Holds a key and value plus the absolute time in ms at which the entry times out. That time is
 * fixed at construction, and clone returns a copy through super.clone that carries the same
 * timeout.
 */
package com.dorvavia.common.collections;

/**
 * A map entry with an absolute timeout time (ms since epoch).
 */
public class TimeoutEntry<K, V> extends MapEntry<K, V> implements Cloneable {
    private static final long serialVersionUID = 1L;

    protected final long _timeoutTime;

    public TimeoutEntry(K key, V value, long timeoutTime) {
        super(key, value);
        _timeoutTime = timeoutTime;
    }

    public long getTimeoutTime() {
        return _timeoutTime;
    }

    @SuppressWarnings("unchecked")
    public TimeoutEntry<K, V> clone() {
        try {
            return (TimeoutEntry<K, V>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        // Appends the timeout after an @, so the entry text ends with, for example, @5000.
        return super.toString() + "@" + _timeoutTime;
    }
}
