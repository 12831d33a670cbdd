/*
 * Render dispatcher that stores rendered output in a shared SyncCache. Lookups, stores with a
 * maximum age, expiry and soft TTL queries, error reports and the release of waiting threads all
 * go to that one cache. The controller for each render is taken from the params object, which must
 * be a ControllerContextInternal. Output is gathered through RenderResponseCollectorHttp. A holder
 * with non pure data children is never stored; its waiters are released instead.
 */
package com.dorvavia.siteengine.mvc.dispatcher.cache;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.render.AbstractRenderDispatcher;
import com.dorvavia.render.RenderController;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.RenderResponseCollector;
import com.dorvavia.render.RenderResponseHolder;
import com.dorvavia.render.cache.SyncCache;
import com.dorvavia.render.servlet.RenderResponseCollectorHttp;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cachable rendering of components
 */
public final class RenderDispatcherCaching extends AbstractRenderDispatcher
{

    private static Logger LOG = LogUtil.getLog();

    /**
     * Shared with the creator's cache wrapper; every cache operation in this class delegates to
     * it.
     */
    private final SyncCache cache;

    public RenderDispatcherCaching(final SyncCache cache)
    {
        this.cache = cache;
    }

    @Override
    public RenderResponseHolder cacheGet(Object key)
    {
        // Entries must be RenderResponseHolder instances or the cast throws; in this class only
        // cachePut stores them.
        return (RenderResponseHolder)cache.get(key);
    }

    protected Object prepareParamsForCaching(Object params)
    {
        // Returns null for every input.
        return null;
    }

    /**
     * Puts the holder in the cache unless it has non pure data children, in
     * which case waiting threads are released instead.
     */
    @Override
    public void cachePut(Object key, RenderResponseHolder h,
                     long maxAge)
    {
        // Releasing waiters instead of storing matters because threads waiting on this key would
        // otherwise keep waiting for a put that never comes.
        if (!h.hasNonPureDataChildren()) {
            cache.put(key, h, maxAge);
        } else {
            LOG.warning("Fragments with children are not cacheable since 9.12.1: "
                        + key);
            releaseWaiting(key);
        }
    }

    @Override
    protected long cacheGetExpireTime(Object key)
    {
        // Hard expiry time from the cache, as opposed to the soft TTL that cacheGetTTL returns.
        return cache.getExpireTime(key);
    }

    @Override
    protected long cacheGetTTL(Object key)
    {
        return cache.getSoftTTL(key);
    }

    @Override
    protected RenderResponseCollector createResponseCollector(
                                                              RenderResponse response,
                                                              Object key,
                                                              Object params)
    {
      
            // Returns null after logging when wrapping the response throws IOException, so callers
            // must allow for a null collector.
            try {
                RenderResponseCollectorHttp coll = new RenderResponseCollectorHttp(
                        response, key, params);
                return coll;
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Could not wrap response.", e);
            }
            return null;
      
    }

    /**
     * Like createResponseCollector but without a key or params, and it catches any Exception, not
     * only IOException.
     */
    protected RenderResponseCollector createCachingResponseCollector(RenderResponse response)
    {
        try {
            RenderResponseCollectorHttp coll = new RenderResponseCollectorHttp(
                    response);
            return coll;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not wrap response.", e);
            return null;
        }
    }

    @Override
    public RenderController getController(RenderRequest request, Object params)
    {
        // params must be a ControllerContextInternal, or the cast throws ClassCastException.
        return ((ControllerContextInternal)params).getController();
    }

    /**
     * @see com.dorvavia.render.AbstractRenderDispatcher#informError(java.lang.Object)
     */
    @Override
    public void informError(Object key)
    {
        cache.informError(key);
    }

    /**
     * Tell the cache that this key's waiting threads should be released and
     * put(..) is never called for it. Used when no caching should occur.
     */
    @Override
    public void releaseWaiting(Object key)
    {
        
        cache.markRenderStateUncacheableAndReleaseWaiting(key);
    }

    @Override
    protected String getContentIdString(Object cid)
    {
        // A ContentId is shown through the id returned by its getContentId(); any other value uses
        // the superclass formatting.
        if (cid instanceof ContentId) {
            return ((ContentId)cid).getContentId().getContentIdString();
        } else {
            return super.getContentIdString(cid);
        }
    }

}
