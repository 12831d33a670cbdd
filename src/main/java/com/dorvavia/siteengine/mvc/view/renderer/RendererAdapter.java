/*
 * Adapts a site engine mvc Renderer to the render package's Renderer. render casts the data to
 * TopModel and the render params to ControllerContext, reorders the arguments and forwards them;
 * toString reports the wrapped renderer.
 */
package com.dorvavia.siteengine.mvc.view.renderer;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.Renderer;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;

/**
 * Wraps a site engine mvc Renderer in a render Renderer.
 */
public class RendererAdapter implements Renderer {
  
    private com.dorvavia.siteengine.mvc.Renderer internalRenderer = null;

    public RendererAdapter(com.dorvavia.siteengine.mvc.Renderer internalRenderer) {
        this.internalRenderer = internalRenderer;
    }

    public void render(Object renderParams, Object data, RenderRequest req,
            RenderResponse resp, CacheInfo cacheInfo) throws RenderException {
        // Wrong argument types fail here with ClassCastException before the wrapped renderer runs,
        // and a null internalRenderer fails with NullPointerException.
        internalRenderer.render((TopModel) data, req, resp, cacheInfo, (ControllerContext) renderParams);
    }

    @Override
    public String toString() {
        return internalRenderer.toString();
    }
 
}
