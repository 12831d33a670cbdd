/*
 * Bridges the render framework's RenderController, whose methods take data and parameters as
 * Object, to a RenderControllerInternal. It casts data to TopModel and parameters to
 * ControllerContext, then forwards each step to its internal counterpart. The exception is
 * getCacheInfo, which reads the cache info stored on the top model's request call. The request
 * scope's mode is saved in preCacheKey and written back after the internal postRender, undoing
 * mode changes made during the render; the saved mode is one field per adapter instance.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderController;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.Renderer;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.view.renderer.RendererAdapter;
import com.dorvavia.siteengine.scope.request.RequestScopeImpl;

public class RenderControllerInternalAdapter implements RenderController {
    /**
     * Holds the mode captured by the latest preCacheKey. It is null until then, and null is what
     * gets restored if postRender runs first.
     */
    private String mode =null;
    private RenderControllerInternal internalController = null;
    
    public RenderControllerInternalAdapter(RenderControllerInternal internalController) {
        super();
        this.internalController = internalController;
    }

    public Object initData(RenderRequest request, Object params) {
        // Wrong argument types fail here with ClassCastException, before reaching the internal
        // controller.
        ControllerContext controllerContext = (ControllerContext)params;
        return internalController.initData(request, controllerContext);
    }

    public void preCacheKey(RenderRequest request, Object data, Object params) {
        TopModel topModel = (TopModel)data;
        ControllerContext controllerContext = (ControllerContext)params;
        
        // Saved before population, so the mode restored later is the one in effect when the render
        // began.
        saveRequestMode(topModel);
        internalController.populateModelBeforeCacheKey(request, topModel, controllerContext);
    }

    public Object getCacheKey(RenderRequest request, Object data, Object params) {
        TopModel topModel = (TopModel)data;
        ControllerContext controllerContext = (ControllerContext)params;
        
        return internalController.getCacheKey(request, topModel, controllerContext);
    }
    
    public CacheInfo getCacheInfo(RenderRequest request, Object data, Object params) {
        TopModel topModel = (TopModel)data;
        
        // Not delegated: the cache info comes from the request call held by the top model.
        return topModel.getRequest().getCall().getCacheInfo();
    }

    public void postCacheKey(RenderRequest request, Object data, CacheInfo cacheInfo, Object params) {
        TopModel topModel = (TopModel)data;
        ControllerContext controllerContext = (ControllerContext)params;
        
        internalController.populateModelAfterCacheKey(request, topModel, cacheInfo, controllerContext);
    }
    
    public com.dorvavia.render.Renderer getRenderer(RenderRequest request, Object data, Object params) {
        TopModel topModel = (TopModel)data;
        ControllerContext controllerContext = (ControllerContext)params;
        
        com.dorvavia.siteengine.mvc.Renderer renderer = internalController.getRenderer(request, topModel, controllerContext);
        
        // The internal Renderer type differs from the framework's, so it is wrapped before being
        // returned.
        Renderer rawRenderer = new RendererAdapter(renderer);
        
        return rawRenderer;
    }

    public void postRender(RenderRequest request, RenderResponse resp, Object data) {
        TopModel topModel = (TopModel)data;
        
        internalController.postRender(request, resp, topModel);
        
        // Runs only if the internal postRender returns normally. In MvcController the top model
        // has already been popped by this point.
        restoreRequestMode(data);
    }
    
    /**
     * Save the mode. And restore the mode in postRender().
     */
    private void saveRequestMode(TopModel topModel){
        mode = topModel.getRequest().getMode();
    }
    private void restoreRequestMode(Object data){
    	TopModel topModel = (TopModel)data;
    	// The cast is needed because setMode is called on RequestScopeImpl. A scope of another
    	// type throws ClassCastException.
    	RequestScopeImpl requestScope = (RequestScopeImpl) topModel.getRequest();
        requestScope.setMode(mode);
    }
    
    public String toString() {
        return internalController.toString();
    }

}
