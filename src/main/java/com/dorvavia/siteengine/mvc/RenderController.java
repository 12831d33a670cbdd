/*
 * Defines per-request controller hooks that can fill the top model, replace the default cache key
 * or the default renderer, and act after rendering.
 */
package com.dorvavia.siteengine.mvc;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface RenderController
{
    void populateModelBeforeCacheKey(RenderRequest request, TopModel rootModel, ControllerContext context);
    
    /**
     * Receives the default cache key and returns the key to use.
     */
    Object getCacheKey(RenderRequest request, TopModel rootModel, Object defaultCacheKey, ControllerContext context);
    
    void populateModelAfterCacheKey(RenderRequest request, TopModel rootModel, CacheInfo cacheInfo, ControllerContext context);

    /**
     * Receives the default renderer and returns the renderer to use.
     */
    Renderer getRenderer(RenderRequest request, TopModel rootModel, Renderer defaultRenderer, ControllerContext context);

    void postRender(RenderRequest request, TopModel rootModel);
}
