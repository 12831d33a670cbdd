/*
 * Composes two render controllers into one. Model population and post-render hooks run on the
 * system controller and then on the custom one, and the cache key is passed through both. Renderer
 * selection runs in reverse, so the system controller receives, and may wrap or replace, whatever
 * the custom controller returns. Both controllers are fixed at construction and shared by every
 * call.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.RenderController;
import com.dorvavia.siteengine.mvc.Renderer;

import java.util.logging.Logger;

/**
 * Combines a system render controller with a custom render controller,
 * passing each call to both of them.
 */
public class SystemControllerDelegate implements RenderController
{

    private Logger logger = LogUtil.getLog(SystemControllerDelegate.class);

    private final RenderController systemController;

    private final RenderController customController;

    /**
     * Neither argument is checked; a null controller fails with a NullPointerException on the
     * first call that reaches it.
     */
    public SystemControllerDelegate(RenderController systemController,  RenderController customController)
    {
        this.systemController = systemController;
        this.customController = customController;
    }

    /**
     * Populates the model so that you can obtain a unique cache key.
     */
    @Override
    public void populateModelBeforeCacheKey(RenderRequest request,
                                            TopModel data,
                                            ControllerContext context) 
    {
        
        /* Execute the populateModelBeforeCacheKey() function for the system controller.*/

        RenderController systemController = getSystemController();
        // System first, so the custom controller sees a model the system controller has already
        // written to.
        systemController.populateModelBeforeCacheKey(request, data, context);

        /* Execute the populateModelBeforeCacheKey() function for the custom controller.*/

        RenderController controller = getCustomController(); 
        controller.populateModelBeforeCacheKey(request, data, context);        
        
    }

    @Override
    public void populateModelAfterCacheKey(RenderRequest request,
                                           TopModel data, 
                                           CacheInfo cacheInfo,
                                           ControllerContext renderParams) 
    {
        RenderController systemController = getSystemController();
        systemController.populateModelAfterCacheKey(request, data, cacheInfo, renderParams);
        RenderController controller = getCustomController(); 
        controller.populateModelAfterCacheKey(request, data, cacheInfo, renderParams);
 
    }

    @Override
    public Object getCacheKey(RenderRequest request, TopModel data, 
                              Object defaultKey, ControllerContext context) 
    {
        RenderController systemController = getSystemController();
        // The system key becomes the custom controller's default key, so the custom controller may
        // keep, extend or replace it; a custom controller that returns its defaultKey unchanged
        // yields exactly the system key.
        Object systemKey = systemController.getCacheKey(request, data, defaultKey, context);
        RenderController controller = getCustomController(); 
        return controller.getCacheKey(request, data, systemKey, context);
    }
    
    @Override
    public void postRender(RenderRequest request, TopModel m) 
    {
        RenderController systemController = getSystemController();
        // Same order as population, so the system controller's post-render work completes before
        // the custom controller's.
        systemController.postRender(request, m);
        RenderController controller = getCustomController(); 
        controller.postRender(request, m);
    }
    
    @Override
    public Renderer getRenderer(RenderRequest request, TopModel m, 
                                 Renderer defaultRenderer, ControllerContext controllerParams) 
    {
        RenderController systemController = getSystemController();
        RenderController controller = getCustomController(); 
        // Custom goes first here, the reverse of the other methods. With XmlContentController as
        // the custom controller, customRenderer is a RendererForXmlContent around defaultRenderer,
        // and the system controller then decides what to do with that wrapper.
        Renderer customRenderer = controller.getRenderer(request, m, defaultRenderer, controllerParams);

        Renderer renderer = systemController.getRenderer(request, m, customRenderer, controllerParams);
            
        return renderer;
    }

    private RenderController getSystemController()
    {
        return systemController;
    }

    private RenderController getCustomController()
    {
        return customController;
    }

}
