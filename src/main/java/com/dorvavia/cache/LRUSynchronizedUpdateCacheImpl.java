/*
 * Builds and runs the cache behind LRUSynchronizedUpdateCache. Settings may only be replaced while
 * the component is still in its new state, and both setter and getter work under the state-change
 * mutex on copies. On init, doInit builds an LRU store of maxSize entries, wraps it in a SyncCache
 * using the compute timeout, and wraps that in a SyncCacheWrapper, which get, put and release then
 * forward to. It also registers managed beans for the settings, the store statistics and the
 * SyncCache, then marks itself connected and serving.
 */
package com.dorvavia.cache;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.render.cache.LRUCacheWrapper;
import com.dorvavia.render.cache.SyncCache;
import com.dorvavia.render.cache.SyncCacheManagedBean;
import com.dorvavia.render.cache.SyncCacheManagedBeanImpl;

import java.util.logging.Logger;

public class LRUSynchronizedUpdateCacheImpl extends ApplicationComponentImpl
        implements ServiceControlStatusProvider
{
    private static final Logger LOG = LogUtil.getLog();

    private SynchronizedUpdateCache _cache;

    private SyncCache _syncCache;

    private CacheSettings _cacheSettings = new CacheSettings();

    public LRUSynchronizedUpdateCacheImpl(String moduleName, String componentName)
    {
        super(moduleName, componentName, "Allways able to serve.");
    }

    /**
     * Set the current settings for this component. Defaults may be used by
     * not calling this method.
     */
    public void setCacheSettings(CacheSettings cacheSettings)
            throws IllegalArgumentException, IllegalApplicationStateException
    {
        ConfigUtil.checkNotNullParam(cacheSettings, "cacheSettings");

        synchronized (getStateChangeMutex()) {
            // ensureStateNew throws once the component has left its new state, so settings can
            // only change before doInit reads them.
            ensureStateNew("cacheSettings");
            _cacheSettings = new CacheSettings(cacheSettings);
            LOG.config("cacheSettings = '" + cacheSettings + "'");
        }

        // store a copy of the cache settings, so that later changes by the
        // caller are not done to our settings.
        _cacheSettings = new CacheSettings(cacheSettings);
    }

    /**
     * Returns a copy of the current cache settings.
     */
    public CacheSettings getCacheSettings()
    {
        synchronized (getStateChangeMutex()) {
            // A fresh copy is returned so that a caller who modifies it does not alter the
            // settings the component uses.
            CacheSettings _copy = new CacheSettings(_cacheSettings);
            return _copy;
        }
    }

    public Object get(CacheKey key)
    {
        // _cache is assigned only in doInit, so calling get, put or release before init throws
        // NullPointerException.
        return _cache.get(key);
    }

    public void put(CacheKey key, Object value, long softTimeout)
    {
        _cache.put(key, value, softTimeout);
    }

    public Object release(CacheKey key, long softTimeout)
    {
        return _cache.release(key, softTimeout);
    }

    @Override
    protected boolean needConnectToServe()
    {
        return false;
    }

    protected void doInit()
    {
        LRUCacheWrapper lruCache = new LRUCacheWrapper(_cacheSettings
                .getMaxSize());

        // The arguments sit in the same positions where the wrapper test passes its max wait,
        // default soft TTL and default hard TTL: here the compute timeout, 30000 and
        // Long.MAX_VALUE.
        _syncCache = new SyncCache(lruCache, _cacheSettings.getComputeTimeout(),
                30000L, Long.MAX_VALUE);

        _cache = new SyncCacheWrapper(_syncCache);

        addManagedBean(new StandardDescriptiveManagedBean(null, _cacheSettings,
                DetailLevel.CONFIG, null, "CacheSettings"));

        // Exposes the statistics of the LRU store itself, so its size and behaviour can be watched
        // alongside the settings bean.
        addManagedBean(new StandardDescriptiveManagedBean(null, lruCache
                .getStore().getStatistics(), DetailLevel.INFO,
                "LRUSynchronizedUpdateCache", "LRUStorage"));

        SyncCacheManagedBean beanImpl = new SyncCacheManagedBeanImpl(
                _syncCache);

        addManagedBean(new StandardDescriptiveManagedBean(
                SyncCacheManagedBean.class, beanImpl, DetailLevel.INFO,
                "LRUSynchronizedUpdateCache", "SynchronizedUpdateCache"));

        // Connection and serving state are set directly here, since needConnectToServe returns
        // false and the connect and start-serving hooks are empty.
        setConnected();
        setServing();
    }

    @Override
    protected void doDestroy()
    {
    }

    @Override
    protected void doConnect() throws Exception
    {
    }

    @Override
    protected void doStartServing()
    {
    }

    @Override
    protected void doStopServing()
    {
    }

    @Override
    protected void doDisconnect()
    {
    }

    public boolean isProxyConnected()
    {
        // Reports connected exactly when the component is serving, which holds from the end of
        // doInit.
        return isServing();
    }
}
