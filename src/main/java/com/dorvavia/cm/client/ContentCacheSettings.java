package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Local cache settings for content hub, that is, disk cache and in-memory
 * cache.
 */
@PublicApi
public class ContentCacheSettings
{
    /**
     * Memory cache sizes are entry counts, except content and lookup, which the accessors document
     * in bytes. The timeouts and the refresh interval are in seconds, so 600 keeps disk-cached
     * files for ten minutes before asking content hub again.
     */
    public static final int DEFAULT_CONTENT_MEMORY_CACHE_SIZE = 32768;
    public static final int DEFAULT_CONTENT_CACHE_REFRESH_INTERVAL = 5;
    public static final int DEFAULT_LOOKUP_MEMORY_CACHE_SIZE = 65536;
    public static final int DEFAULT_MAX_PERSISTENT_VERSIONS = 5;
    public static final int DEFAULT_EXTERNAL_ID_MEMORY_CACHE_SIZE = 65536;
    public static final int DEFAULT_LOCK_MEMORY_CACHE_SIZE = 65536;
    public static final int DEFAULT_LOCK_MEMORY_CACHE_TIMEOUT = 60;
    public static final int DEFAULT_FILES_DISK_CACHE_TIMEOUT = 600;
    public static final int DEFAULT_WORKFLOW_MEMORY_CACHE_SIZE = 65536;
    public static final int DEFAULT_POLICY_MEMORY_CACHE_SIZE = 4096;
    public static final int DEFAULT_FILE_INFO_MOMORY_CACHE_SIZE = 65536;

    /**
     * Every field starts at its default, so the no-argument constructor gives the documented
     * configuration.
     */
    private int contentMemoryCacheSize = DEFAULT_CONTENT_MEMORY_CACHE_SIZE;
    private int lookupMemoryCacheSize = DEFAULT_LOOKUP_MEMORY_CACHE_SIZE;
    private int contentCacheRefreshInterval = DEFAULT_CONTENT_CACHE_REFRESH_INTERVAL;
    private int maxPersistentVersions = DEFAULT_MAX_PERSISTENT_VERSIONS;
    private int externalIdMemoryCacheSize = DEFAULT_EXTERNAL_ID_MEMORY_CACHE_SIZE;
    private int lockMemoryCacheSize = DEFAULT_LOCK_MEMORY_CACHE_SIZE;
    private int lockMemoryCacheTimeout = DEFAULT_LOCK_MEMORY_CACHE_TIMEOUT;
    private int filesDiskCacheTimeout = DEFAULT_FILES_DISK_CACHE_TIMEOUT;
    private int workflowMemoryCacheSize = DEFAULT_WORKFLOW_MEMORY_CACHE_SIZE;
    private int policyMemoryCacheSize = DEFAULT_POLICY_MEMORY_CACHE_SIZE;
    private int fileInfoMemoryCacheSize = DEFAULT_FILE_INFO_MOMORY_CACHE_SIZE;

    public ContentCacheSettings()
    {

    }

    /**
     * Copies all eleven fields one by one. A field added to the class must also be added here and
     * to toString, or copies quietly get the default instead. A null argument throws
     * NullPointerException on the first field read.
     */
    public ContentCacheSettings(ContentCacheSettings contentCacheSettings)
        throws NullPointerException
    {
        contentMemoryCacheSize = contentCacheSettings.contentMemoryCacheSize;
        lookupMemoryCacheSize = contentCacheSettings.lookupMemoryCacheSize;
        contentCacheRefreshInterval = contentCacheSettings.contentCacheRefreshInterval;
        maxPersistentVersions = contentCacheSettings.maxPersistentVersions;
        externalIdMemoryCacheSize = contentCacheSettings.externalIdMemoryCacheSize;
        lockMemoryCacheSize = contentCacheSettings.lockMemoryCacheSize;
        lockMemoryCacheTimeout = contentCacheSettings.lockMemoryCacheTimeout;
        filesDiskCacheTimeout = contentCacheSettings.filesDiskCacheTimeout;
        workflowMemoryCacheSize = contentCacheSettings.workflowMemoryCacheSize;
        policyMemoryCacheSize = contentCacheSettings.policyMemoryCacheSize;
        fileInfoMemoryCacheSize = contentCacheSettings.fileInfoMemoryCacheSize;
    }

    /**
     * Get memory cache size for content.
     *
     * @return Size in bytes.
     */
    public int getContentMemoryCacheSize() {
        return contentMemoryCacheSize;
    }

    /**
     * Set memory cache size for content.
     *
     * @param size
     *            Size in bytes.
     */
    public void setContentMemoryCacheSize(int size) {
        // None of the setters check their argument; zero and negative values are stored as given.
        this.contentMemoryCacheSize = size;
    }

    /**
     * Get memory cache size for content lookup cache.
     *
     * @return Size in bytes.
     */
    public int getLookupMemoryCacheSize() {
        return lookupMemoryCacheSize;
    }

    /**
     * Set memory cache size for content lookup cache.
     *
     * @param size
     *            Size in bytes.
     */
    public void setLookupMemoryCacheSize(int size) {
        lookupMemoryCacheSize = size;
    }

    /**
     * Get interval for automatically refreshing uncommited content in cache.
     *
     * @return Interval in seconds.
     */
    public int getContentCacheRefreshInterval() {
        return contentCacheRefreshInterval;
    }

    /**
     * Set interval for automatically refreshing uncommited content in cache.
     *
     * @param interval
     *            Interval in seconds.
     */
    public void setContentCacheRefreshInterval(int interval) {
        contentCacheRefreshInterval = interval;
    }

    /**
     * Get maximum number of versions a persisted content keeps.
     */
    public int getMaxPersistentVersions() {
        // Counts versions per persisted content, not bytes or entries across the cache.
        return maxPersistentVersions;
    }

    /**
     * Set maximum number of versions a persisted content keeps.
     */
    public void setMaxPersistentVersions(int maxPersistentVersions) {
        this.maxPersistentVersions = maxPersistentVersions;
    }

    /**
     * Set maximum number of external ID mappings kept in memory cache.
     *
     * @param size
     *            Maximum number of mappings.
     */
    public void setExternalIdMemoryCacheSize(int size) {
        externalIdMemoryCacheSize = size;
    }

    /**
     * Return maximum number of external ID mappings kept in memory cache.
     *
     * @return Maximum number of mappings.
     */
    public int getExternalIdMemoryCacheSize() {
        return externalIdMemoryCacheSize;
    }

    /**
     * Get the maximum number of lock entries in memory cache. These
     * entries are local locks, refreshed remote locks, and failed remote
     * attempts that may be retried.
     *
     * @return Maximum number of entries.
     */
    public int getLockMemoryCacheSize() {
        return lockMemoryCacheSize;
    }

    /**
     * Set the maximum number of lock entries in memory cache. These
     * entries are local locks, refreshed remote locks, and failed remote
     * attempts that may be retried.
     *
     * @param size Maximum number of entries.
     */
    public void setLockMemoryCacheSize(int size) {
        lockMemoryCacheSize = size;
    }

    /**
     * Get the timeout for lock entries in memory cache. These entries
     * are local locks, refreshed remote locks, and failed remote
     * attempts that may be retried.
     *
     * @return Timeout in seconds.
     */
    public int getLockMemoryCacheTimeout() {
        // Applies to local locks, refreshed remote locks and failed remote attempts alike; the
        // default is 60 seconds.
        return lockMemoryCacheTimeout;
    }

    /**
     * Set the timeout for lock entries in memory cache. These entries
     * are local locks, refreshed remote locks, and failed remote
     * attempts that may be retried.
     *
     * @param timeout Timeout in seconds.
     */
    public void setLockMemoryCacheTimeout(int timeout) {
        lockMemoryCacheTimeout = timeout;
    }

    /**
     * Get the number of seconds to cache resources in disk cache before
     * updating from content hub.
     *
     * @return Timeout in seconds.
     */
    public int getFilesDiskCacheTimeout() {
        return filesDiskCacheTimeout;
    }

    /**
     * Set the number of seconds to cache resources in disk cache before
     * updating from content hub.
     *
     * @param timeout Timeout in seconds.
     */
    public void setFilesDiskCacheTimeout(int timeout) {
        filesDiskCacheTimeout = timeout;
    }

    /**
     * Get total number of process instances.
     *
     * @return Size in number of instances.
     */
    public int getWorkflowMemoryCacheSize() {
        return workflowMemoryCacheSize;
    }

    /**
     * Set total number of process instances.
     *
     * @param size
     *            Size in number of instances.
     */
    public void setWorkflowMemoryCacheSize(int size) {
        workflowMemoryCacheSize = size;
    }

    /**
     * Get the maximal number of cached policies.
     */
    public int getPolicyMemoryCacheSize()
    {
        return policyMemoryCacheSize;
    }

    /**
     * Set the maximal number of cached policies.
     */
    public void setPolicyMemoryCacheSize(int policyMemoryCacheSize)
    {
        this.policyMemoryCacheSize = policyMemoryCacheSize;
    }

    /**
     * Get FileInfo memory cache size.
     *
     * @return The maximal number of cached FileInfos.
     */
    public int getFileInfoMemoryCacheSize() {
        return fileInfoMemoryCacheSize;
    }

    /**
     * Set maximal FileInfo memory cache size.
     *
     * @param fileInfoMemoryCacheSize
     *            The maximal number of cached FileInfos.
     */
    public void setFileInfoMemoryCacheSize(int fileInfoMemoryCacheSize) {
        this.fileInfoMemoryCacheSize = fileInfoMemoryCacheSize;
    }

    @Override
    public String toString()
    {
        // Prints every field; keep it in step with the field list and the copy constructor.
        return "<contentMemoryCacheSize=" + contentMemoryCacheSize
            + ", lookupMemoryCacheSize=" + lookupMemoryCacheSize
            + ", contentCacheRefreshInterval=" + contentCacheRefreshInterval
            + ", maxPersistentVersions=" + maxPersistentVersions
            + ", externalIdMemoryCacheSize=" + externalIdMemoryCacheSize
            + ", lockMemoryCacheSize=" + lockMemoryCacheSize
            + ", lockMemoryCacheTimeout=" + lockMemoryCacheTimeout
            + ", filesDiskCacheTimeout=" + filesDiskCacheTimeout
            + ", workflowMemoryCacheSize=" + workflowMemoryCacheSize
            + ", policyMemoryCacheSize=" + policyMemoryCacheSize
            + ", fileInfoMemoryCacheSize=" + fileInfoMemoryCacheSize
            + '>';
    }
}
