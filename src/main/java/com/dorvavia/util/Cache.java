package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Enumeration;

/**
 * A cache for storing java objects under object keys.
 */
@PublicApi
public interface Cache {
    /**
     * The meaning of the returned int is left to each implementation; this interface does not fix
     * it.
     */
    public int insert(Object key, Object value);

    public Object get(Object key);

    public void remove(Object key);

    public Enumeration keys();

    public int currentSize();

    public int maxSize();
}
