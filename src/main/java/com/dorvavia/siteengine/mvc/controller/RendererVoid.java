/*
 * Renderer that deliberately produces nothing: render writes no output, sets no content type and
 * never throws, so it can be used wherever some renderer is required.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.Renderer;

public class RendererVoid
    implements Renderer
{
    public void render(TopModel m, RenderRequest req, RenderResponse resp,
                       CacheInfo cacheInfo, ControllerContext context)
    {
        // don't do anything.
    }
}
