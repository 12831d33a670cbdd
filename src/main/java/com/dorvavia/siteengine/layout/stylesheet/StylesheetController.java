/*
 * Wraps the default renderer in RendererForStyleSheets, which sets the CSS content type and
 * answers If-Modified-Since checks outside preview mode. getCacheKey returns null on every request
 * and never uses the default key it is given.
 */
package com.dorvavia.siteengine.layout.stylesheet;

import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.RenderControllerBase;
import com.dorvavia.siteengine.mvc.Renderer;

public class StylesheetController extends RenderControllerBase {
    @Override
    public Renderer getRenderer(RenderRequest request, TopModel m,
            Renderer defaultRenderer, ControllerContext context) {
        return new RendererForStyleSheets(defaultRenderer);
    }

    @Override
    public Object getCacheKey(RenderRequest request, TopModel m, Object defaultKey, ControllerContext context) {
        return null;
    }
}
