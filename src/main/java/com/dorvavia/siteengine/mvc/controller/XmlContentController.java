/*
 * Render controller that swaps in a renderer marking output as UTF-8 XML; everything else is
 * inherited from RenderControllerBase.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.RenderControllerBase;
import com.dorvavia.siteengine.mvc.Renderer;

public class XmlContentController extends RenderControllerBase
{
    public Renderer getRenderer(RenderRequest request, TopModel m, 
                                Renderer defaultRenderer, ControllerContext context) {
        // A new wrapper is built on each call; the request, model and context are ignored.
        return new RendererForXmlContent(defaultRenderer);
    }
}
