package com.dorvavia.cache;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An ApplicationComponent providing an LRU backed SynchronizedUpdateCache.
 * This is used to propagate data that arrive periodically and asynchronously,
 * but need to be consumed, perhaps in different tasks than the one inserting
 * the data. Only one thread at a time performs the computation per cache
 * entry. Entries are put with a hard TTL of Long.MAX_VALUE.
 */
@PublicApi
public final class LRUSynchronizedUpdateCache implements
        ApplicationComponent, SynchronizedUpdateCache
{
    public static final String DEFAULT_MODULE_NAME = "local";

    public static final String DEFAULT_COMPONENT_NAME = "lruSynchronizedUpdateCache";

    public static final String DEFAULT_COMPOUND_NAME = "local_lruSynchronizedUpdateCache";

    private final LRUSynchronizedUpdateCacheImpl _impl;

    /**
     * Instantiates an LRUSynchronizedUpdateCache with the default module and
     * component name.
     */
    public LRUSynchronizedUpdateCache()
    {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    /**
     * Instantiates an LRUSynchronizedUpdateCache with the given module and
     * component name.
     */
    public LRUSynchronizedUpdateCache(String moduleName, String componentName)
            throws IllegalArgumentException
    {
        _impl = new LRUSynchronizedUpdateCacheImpl(moduleName, componentName);
    }

    /**
     * Sets the cache settings. Defaults may be used by not calling this method.
     * This method must be called before the ApplicationComponent is
     * initialized.
     */
    public void setCacheSettings(CacheSettings cacheSettings)
            throws IllegalArgumentException, IllegalApplicationStateException
    {
        // The impl stores a copy under its state-change mutex after ensureStateNew. Later edits to
        // the caller's object therefore never reach the cache.
        _impl.setCacheSettings(cacheSettings);
    }

    /**
     * Returns the cache settings.
     */
    public CacheSettings getCacheSettings()
    {
        return _impl.getCacheSettings();
    }

    public Object get(CacheKey key)
    {
        // get, put and release use the cache that is built during init. Before init the impl's
        // cache field is still null, so these calls throw NullPointerException.
        return _impl.get(key);
    }

    public void put(CacheKey key, Object value, long softTimeout)
    {
        _impl.put(key, value, softTimeout);
    }

    public Object release(CacheKey key, long softTimeout)
    {
        return _impl.release(key, softTimeout);
    }

    /**
     * No connection properties are read. The cache is local to this process.
     */
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException
    {
        // not used
    }

    /**
     * Gives the compound name, which uniquely identifies the
     * ApplicationComponent.
     */
    public String toString()
    {
        return getCompoundName();
    }

    public boolean init(Application application)
            throws IllegalArgumentException, InitFailedException
    {
        if (application == null) {
            throw new IllegalArgumentException("Null application not allowed.");
        }
        // This is an identity check. The application must return this exact instance under the
        // compound name, so a different component registered under the same name is rejected.
        if (application.getApplicationComponent(getCompoundName()) != this) {
            throw new IllegalArgumentException(
                    "Application does not contain this ApplicationComponent ('"
                            + this + "').");
        }

        return _impl.init(application);
    }

    public boolean destroy()
    {
        return _impl.destroy();
    }

    public String getComponentName()
    {
        return _impl.getComponentName();
    }

    public String getCompoundName()
    {
        return _impl.getCompoundName();
    }

    public String getModuleName()
    {
        return _impl.getModuleName();
    }

    public ApplicationComponentControl getServiceControl()
    {
        // The impl is returned as the control object, so lifecycle calls reach the same instance
        // that holds the cache.
        return _impl;
    }
}
