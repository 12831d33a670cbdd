/*
 * Gives controllers a no-op starting point: each hook does nothing, and both getters hand back the
 * default they are given, so subclasses override only the steps they need. It also offers a
 * renderer that writes nothing and a helper that looks up the CmClient from the controller
 * context's application.
 */
package com.dorvavia.siteengine.mvc;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public abstract class RenderControllerBase implements RenderController
{
    /**
     * Shared renderer whose render method is empty, so using it produces no output.
     */
    public final static Renderer DO_NOTHING_RENDERER = new Renderer()
    {
        public void render(TopModel m, RenderRequest req, RenderResponse resp,
                CacheInfo cacheInfo, ControllerContext context) throws RenderException
        {
        }
    };

    @Override
    public void postRender(RenderRequest request, TopModel m) {
    }
    
    public void populateModelBeforeCacheKey(RenderRequest request, TopModel m, ControllerContext context) {
    }

    public Object getCacheKey(RenderRequest request, TopModel m, Object defaultCacheKey, ControllerContext context) {
        return defaultCacheKey;
    }

    public void populateModelAfterCacheKey(RenderRequest request, TopModel m, CacheInfo cacheInfo, ControllerContext context) {
    }

    public Renderer getRenderer(RenderRequest request, TopModel m, Renderer defaultRenderer, ControllerContext context) {
        return defaultRenderer;
    }
    
    /**
     * Looks up the CmClient as an application component of the context's application; an
     * ApplicationException yields null, so callers must handle a null client.
     */
    protected CmClient getCmClient(ControllerContext context) {
        try {
            return (CmClient) InternalApplicationUtil.getApplicationComponent(
                    context.getApplication(),
                    CmClient.class);
        } catch (ApplicationException e) {
            return null;
        }
    }
    
  
}
