/*
 * Renders a dispatch target through the request's content dispatcher. The target is exposed under
 * the contentToRender request attribute only while rendering runs.
 */
package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.servlet.OutputBinding;
import com.dorvavia.cm.servlet.dispatcher.ContentDispatcher;
import com.dorvavia.cm.servlet.dispatcher.DispatcherPreparator;
import com.dorvavia.siteengine.structure.DispatchTarget;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SiteEngineDispatchUtil
{
    /**
     * Renders the dispatch target's path, exposing the target as the content
     * to render in the request while dispatching. When the target is an
     * output binding, its output template is used.
     */
    public static void dispatch(DispatchTarget dispatchTarget,
                                ControllerContext controllerContext,
                                HttpServletRequest request,
                                HttpServletResponse response)
            throws CMException, IOException, DispatchException
    {
        ContentDispatcher dispatcher = DispatcherPreparator.getDispatcher(request);

        // This is set before the try block, so the attribute is written, and later cleared, even
        // when the target is null.
        setBindingAsContent(dispatchTarget.getTarget(), request);

        try {
            if (dispatchTarget.getTarget() != null) {
                OutputTemplate outputTemplate = null;
                // A non-null target that is not an OutputBinding still uses the template overload,
                // with a null output template.
                if (dispatchTarget.getTarget() instanceof OutputBinding) {
                    OutputBinding outputBinding = (OutputBinding) dispatchTarget.getTarget();
                    outputTemplate = outputBinding.getOutputTemplate();
                }

                dispatcher.render(dispatchTarget.getPath(),
                        controllerContext.getMode(),
                        outputTemplate,
                        request, response);
            } else {
                dispatcher.render(dispatchTarget.getPath(),
                        controllerContext.getMode(), request, response);
            }
        } catch (ServletException e) {
            // ServletException is wrapped in DispatchException. CMException and IOException from
            // render reach the caller unchanged.
            throw new DispatchException(e);
        } finally {
            // Runs whether rendering succeeds or throws, so later code on this request does not
            // see the stale target.
            removeBindingAsContent(request);
        }
    }

    private static void removeBindingAsContent(HttpServletRequest request)
    {
        // Under the Servlet API, setting an attribute to null has the same effect as removing it.
        request.setAttribute("contentToRender", null);
    }

    private static void setBindingAsContent(Object target, HttpServletRequest request)
    {
        request.setAttribute("contentToRender", target);
    }
}
