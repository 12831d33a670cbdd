/*
 * Decorates another renderer so that every response it produces is declared as UTF-8 XML; the
 * wrapped renderer does all the actual rendering.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderException;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.Renderer;

public class RendererForXmlContent
    implements Renderer
{
    private final Renderer defaultRenderer;

    public RendererForXmlContent(Renderer defaultRenderer) {
        this.defaultRenderer = defaultRenderer;
    }

    public void render(TopModel m, RenderRequest req, RenderResponse resp,
                       CacheInfo cacheInfo, ControllerContext context)
        throws RenderException
    {
        // Set before delegating so the content type is in place before the wrapped renderer writes
        // anything.
        resp.setContentType("text/xml; charset=UTF-8");

        defaultRenderer.render(m, req, resp, cacheInfo, context);
    }
}
