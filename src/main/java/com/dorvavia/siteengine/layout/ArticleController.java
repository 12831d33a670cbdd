package com.dorvavia.siteengine.layout;

import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.layout.element.RendererForElement;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.Renderer;
import com.dorvavia.siteengine.mvc.controller.RenderControllerSystem;

/**
 * Controller that wraps the default renderer in a RendererForElement instead of replacing it.
 */
public class ArticleController extends RenderControllerSystem {

    /**
     * Returns a renderer for the included element.
     *
     * @param renderRequest the currently rendering request.
     * @param m the top model to use for renderering.
     * @param defaultRenderer the default renderer for this request, as if no
     *        controller was configured.
     * @param controllerContext the controller context for this controller.
     * @return a renderer for the included element.
     */
    public Renderer getRenderer(RenderRequest renderRequest,
                                TopModel m,
                                Renderer defaultRenderer,
                                ControllerContext controllerContext) {

        // A new wrapper on each call. The request, model and controller context are not used here.
        return new RendererForElement(defaultRenderer);
    }
}
