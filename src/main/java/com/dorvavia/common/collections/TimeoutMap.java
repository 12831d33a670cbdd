package com.dorvavia.common.collections;

import java.util.Map;

/**
 * A map whose entries time out. Timeouts are relative to the time of the write.
 */
public interface TimeoutMap<K, V> extends Map<K, V> {

    V put(K key, V value, long timeout);

    void putAll(Map<? extends K, ? extends V> map, long timeout);

    boolean enableTimeout(boolean timeout);

    boolean isTimeoutEnabled();

    long setDefaultTimeout(long defaultTimeout);

    /**
     * Removes or refreshes all entries that have timed out.
     */
    void clean();
}
