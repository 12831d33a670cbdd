package com.dorvavia.render;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Represents a cache time in milliseconds and whether or not the
 * cache time represents private data.
 *
 */
@PublicApi
public interface CacheInfo {
    /**
     * Return the preferred cache time in milliseconds or negative
     * value to indicate no preference.
     */
    public long getCacheTime();

    /**
     * The time is in milliseconds, and a negative value means there is no preference.
     */
    public void setCacheTime(long ms);

    public void setPrivate(boolean isPrivate);

    public boolean isPrivate();

    public void lower(CacheInfo ci);
}
