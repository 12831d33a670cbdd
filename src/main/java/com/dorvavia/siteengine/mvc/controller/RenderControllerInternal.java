/*
 * Declares the render steps in SiteEngine types, taking TopModel and ControllerContext instead of
 * the render framework's plain Object parameters. RenderControllerInternalAdapter casts those
 * parameters and forwards each call, and MvcController implements the steps.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.Renderer;

/**
 * The controller interface used internally by SiteEngine.
 * {@link RenderControllerInternalAdapter} adapts it to the render framework's
 * RenderController.
 */
public interface RenderControllerInternal {
    public Object initData(RenderRequest request,
            ControllerContext params);

    public void populateModelBeforeCacheKey(RenderRequest request,
            TopModel data, ControllerContext renderParams);

    public Object getCacheKey(RenderRequest request, TopModel data,
            ControllerContext renderParams);

    public void populateModelAfterCacheKey(RenderRequest request,
            TopModel data, CacheInfo cacheInfo, ControllerContext renderParams);

    public Renderer getRenderer(RenderRequest request, TopModel data,
            ControllerContext controllerParams);

    /**
     * The only step that also receives the RenderResponse. In MvcController it pops the model that
     * populateModelBeforeCacheKey pushed.
     */
    public void postRender(RenderRequest request, RenderResponse resp, TopModel data);

}
