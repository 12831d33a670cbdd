/*
 * Wraps the default renderer in a RendererForElement on every request, so element output gets the
 * preview-mode context menu while the default renderer still produces the content.
 */
package com.dorvavia.siteengine.layout.element;

import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.mvc.controller.RenderControllerSystem;

public class ElementController extends RenderControllerSystem {
    @Override
    public Renderer getRenderer(RenderRequest request, TopModel m,
            Renderer defaultRenderer, ControllerContext context) {
        return new RendererForElement(defaultRenderer);
    }
}
