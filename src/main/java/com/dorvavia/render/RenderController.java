package com.dorvavia.render;

/**
 * Each callback gets the request and an opaque context object. Only postRender also receives the
 * response.
 */
public interface RenderController
{
    public Object initData(RenderRequest req, Object context);
    public void preCacheKey(RenderRequest req, Object context, Object data);

    public Object getCacheKey(RenderRequest req, Object context, Object data);

    /**
     * Get preferred cache time for the response.
     * @return cache info with time in milliseconds, negative if no preferred time exists
     */
    public CacheInfo getCacheInfo(RenderRequest req, Object context, Object key);

    public void postCacheKey(RenderRequest req, Object context, CacheInfo info, Object key);

    public Renderer getRenderer(RenderRequest req, Object context, Object key);

    public void postRender(RenderRequest req, RenderResponse resp, Object context);
}
