/*
 * Renders a page by dispatching to a target chosen from the request and the page's layout model.
 * render walks from the top model's context scope to the page scope and its layout model, and
 * records the page content's id there. It then resolves a DispatchTarget through the
 * DispatchTargetResolver and dispatches the servlet request to it. CM, I/O and dispatch failures
 * are logged as warnings instead of propagating.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.servlet.RenderRequestHttp;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.dispatcher.DispatchException;
import com.dorvavia.siteengine.dispatcher.SiteEngineDispatchUtil;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.model.context.ContextScope;
import com.dorvavia.siteengine.model.context.PageScope;
import com.dorvavia.siteengine.model.request.RequestScope;
import com.dorvavia.siteengine.mvc.Renderer;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public class RendererForPage implements Renderer {

    private DispatchTargetResolver dispatchTargetResolver;

    RendererForPage() {

    }

    public RendererForPage(DispatchTargetResolver dispatchTargetResolver) {
        this.dispatchTargetResolver = dispatchTargetResolver;
    }

    @Override
    public void render(TopModel topModel, RenderRequest req, RenderResponse resp, CacheInfo cacheInfo, ControllerContext context) {
        try {
            ContextScope contentScope = topModel.getContext();

            PageScope pageContentScope = contentScope.getPage();

            ModelWrite layoutContentScope = pageContentScope.getLayout();

            // The content id is put on the layout model before target resolution, so the resolver
            // sees it among the layout attributes.
            layoutContentScope.setAttribute("contentId", pageContentScope.getContent().getId());

            RequestScope requestScope = topModel.getRequest();

            DispatchTarget dispatchTarget = resolveTarget(layoutContentScope, requestScope, context);

            dispatch(req, resp, context, dispatchTarget);
        } catch (CMException cme) {
            PageController.logger.log(Level.WARNING, "Could not render.", cme);
        }

    }

    void dispatch(RenderRequest req, RenderResponse resp, ControllerContext context, DispatchTarget dispatchTarget) throws CMException {
        try {
            // Works only with servlet-based requests: a request that is not a RenderRequestHttp,
            // or a response that is not an HttpServletResponse, throws a ClassCastException that
            // is not caught here.
            SiteEngineDispatchUtil.dispatch(dispatchTarget, context, (RenderRequestHttp) req, (HttpServletResponse) resp);
        } catch (IOException e) {
            PageController.logger.log(Level.WARNING, "Unable to dispatch to: " + dispatchTarget);
        } catch (DispatchException e) {
            PageController.logger.log(Level.WARNING, "Unable to dispatch to: " + dispatchTarget);
        }

    }

    /**
     * Delegates to the resolver given at construction.
     */
    DispatchTarget resolveTarget(ModelWrite layoutContentScope, RequestScope requestScope, ControllerContext context) {
        return dispatchTargetResolver.resolveTarget(requestScope, layoutContentScope, context);
    }

}
