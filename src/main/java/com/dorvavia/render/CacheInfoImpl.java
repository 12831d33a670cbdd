package com.dorvavia.render;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Represents a cache time in milliseconds and whether or not the
 * cache time represents private data.
 *
 */
@PublicApi
public class CacheInfoImpl implements CacheInfo {
    protected long _cacheTime;
    protected boolean _isPrivate;

    /**
     * Defaults to public with no preferred cache time.
     */
    public CacheInfoImpl() {
        _isPrivate = false;
        _cacheTime = -1;
    }

    public CacheInfoImpl(long cacheTime, boolean isPrivate) {
        this();

        _cacheTime = cacheTime;
        _isPrivate = isPrivate;
    }

    public CacheInfoImpl(long cacheTime) {
        this(cacheTime, false);
    }

    /**
     * Copies the time and privacy of another cache info.
     */
    public CacheInfoImpl(CacheInfo c) {
        this(c.getCacheTime(), c.isPrivate());
    }

    /**
     * Return the preferred cache time in milliseconds or negative
     * value to indicate no preference.
     */
    public long getCacheTime() {
        return _cacheTime;
    }

    public void setCacheTime(long ms) {
        _cacheTime = ms;
    }

    public void setPrivate(boolean isPrivate) {
        _isPrivate = isPrivate;
    }

    public boolean isPrivate() {
        return _isPrivate;
    }

    /**
     * Takes the other time only if it is non-negative and shorter than this one. A negative own
     * time is never replaced; for example -1 merged with 5000 stays -1. Private is sticky and
     * never reverts here.
     */
    public void lower(CacheInfo ci) {
        if ((ci.getCacheTime() >= 0) &&
            (ci.getCacheTime() < getCacheTime())) {
            setCacheTime(ci.getCacheTime());
        }

        if (ci.isPrivate()) {
            setPrivate(true);
        }
    }
}
