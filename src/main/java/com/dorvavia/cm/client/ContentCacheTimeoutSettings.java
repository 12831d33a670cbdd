package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This class encapsulates content and content id timeouts for the in memory cache.
 * After timeout content will be removed from the cache to reduce memory usage.
 * If not set or set to -1 content is only removed from cache when memory cache
 * is full and some other data needs more space.
 */
@PublicApi
public class ContentCacheTimeoutSettings
{
    /**
     * -1 means no timeout: entries then leave the cache only when it is full and space is needed.
     */
    public static final int
        DEFAULT_CONTENT_MEMORY_CACHE_TIMEOUT = -1;
    public static final int
        DEFAULT_LOOKUP_MEMORY_CACHE_TIMEOUT = -1;
    public static final int
        DEFAULT_EXTERNALID_MEMORY_CACHE_TIMEOUT = -1;

    private int contentMemoryCacheTimeout = DEFAULT_CONTENT_MEMORY_CACHE_TIMEOUT;
    private int lookupMemoryCacheTimeout = DEFAULT_LOOKUP_MEMORY_CACHE_TIMEOUT;
    private int externalIdMemoryCacheTimeout = DEFAULT_EXTERNALID_MEMORY_CACHE_TIMEOUT;

    public ContentCacheTimeoutSettings()
    {

    }

    /**
     * Copies all three timeouts. A null argument throws NullPointerException on the first field
     * read.
     */
    public ContentCacheTimeoutSettings(ContentCacheTimeoutSettings contentCacheTimeoutSettings)
        throws NullPointerException
    {
        contentMemoryCacheTimeout = contentCacheTimeoutSettings.contentMemoryCacheTimeout;
        lookupMemoryCacheTimeout = contentCacheTimeoutSettings.lookupMemoryCacheTimeout;
        externalIdMemoryCacheTimeout = contentCacheTimeoutSettings.externalIdMemoryCacheTimeout;
    }

    public int getContentMemoryCacheTimeout()
    {
        return contentMemoryCacheTimeout;
    }

    /**
     * Sets the timeout, in seconds, a content will stay in cache when not in use.
     */
    public void setContentMemoryCacheTimeout(
        int contentMemoryCacheTimeout)
    {
        // Stored without a check, so nothing enforces -1 or a positive number of seconds.
        this.contentMemoryCacheTimeout = contentMemoryCacheTimeout;
    }

    public int getLookupMemoryCacheTimeout()
    {
        return lookupMemoryCacheTimeout;
    }

    /**
     * Sets the timeout, in seconds, a content id will stay in cache when not in use.
     */
    public void setLookupMemoryCacheTimeout(
        int lookupMemoryCacheTimeout)
    {
        this.lookupMemoryCacheTimeout = lookupMemoryCacheTimeout;
    }

    public int getExternalIdMemoryCacheTimeout()
    {
        return externalIdMemoryCacheTimeout;
    }

    /**
     * Sets the timeout, in seconds, an external id will stay in cache when not in use.
     */
    public void setExternalIdMemoryCacheTimeout(
        int externalIdMemoryCacheTimeout)
    {
        this.externalIdMemoryCacheTimeout = externalIdMemoryCacheTimeout;
    }

    @Override
    public String toString()
    {
        return "<contentMemoryCacheTimeout=" + contentMemoryCacheTimeout
            + ", lookupMemoryCacheTimeout=" + lookupMemoryCacheTimeout
            + ", externalIdMemoryCacheTimeout=" + externalIdMemoryCacheTimeout
            + '>';
    }

}
