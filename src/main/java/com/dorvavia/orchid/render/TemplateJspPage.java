/*
 * Base servlet for the JSP templates that JspRenderer includes. The service method takes the
 * Orchid context from the request attribute set by JspRenderer, applies its content type and runs
 * the generated _jspService. Inside the template, getOrchidContext pushes a new device bound to
 * the page context at most once per request and records it. The finally block of service then pops
 * that device and clears the delegator attribute, so templates must get their context through
 * getOrchidContext for the push and pop to pair up.
 */
package com.dorvavia.orchid.render;

import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.PageContext;

/**
 * Base for JSP templates to be used by JspRenderer. The template JSPs can
 * extend this page to be able to access pageContext from JSP scriptlets.
 * <p>
 * The request attribute ORCHID_CONTEXT is used to access the Orchid context.
 */
@PublicApi
public abstract class TemplateJspPage extends GenericServlet implements
        HttpJspPage {

    protected static final String CLASS = TemplateJspPage.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Records the context whose device getOrchidContext pushed, so that service pops exactly that
     * device and then resets the record.
     */
    DisposableThreadLocal localOC = new DisposableThreadLocal();

    public TemplateJspPage() {

    }

    /**
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {

        // The superclass init stores the config first, so jspInit can already use the servlet
        // config.
        super.init(config);
        jspInit();

    }

    /**
     * The initialization method for this JSP.
     */

    public void jspInit() {

    }

    /**
     * Responds to a request from the client.
     */

    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        OrchidContextImpl oc = (OrchidContextImpl) request
                .getAttribute(JspRenderer.ORCHID_CONTEXT);

        if (oc != null) {
            // The content type is set before the template writes output; without a context, the
            // response keeps its default.
            String contentType = oc.getContentType();

            if (contentType != null) {
                response.setContentType(contentType);
            }
        }

        try {
            _jspService(req, resp);
        } catch (ServletException e) {
            logger.logp(Level.SEVERE,
                    CLASS,
                    "service",
                    "Exception in service", e);
            // Exceptions are logged and rethrown unchanged, so the container still sees the
            // failure.
            throw e;
        } catch (IOException e) {
            logger.logp(Level.SEVERE,
                    CLASS,
                    "service",
                    "Exception in service", e);
            throw e;
        }

        finally {
            // clearing the request's delegator and the pushed device
            request.setAttribute(JspRenderer.DELEGATOR, null);

            // Pops only if getOrchidContext pushed a device during this call, then resets the
            // record so the next request starts fresh.
            oc = (OrchidContextImpl) localOC.get();

            if (oc != null) {
                oc.popDevice();
                localOC.set(null);
            }
        }
    }

    // HttpJspPage:

    /**
     * To be implemented by the template itself
     */
    @Override
    public abstract void _jspService(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException;

    /**
     * Cleans up after servlet execution.
     */
    @Override
    public void destroy() {
        super.destroy();
        jspDestroy();
    }

    /**
     * The cleanup method for this JSP.
     */

    public void jspDestroy() {
    }

    protected OrchidContext getOrchidContext(PageContext pageContext) {
        ServletRequest request = pageContext.getRequest();

        OrchidContextImpl oc = (OrchidContextImpl) request
                .getAttribute(JspRenderer.ORCHID_CONTEXT);

        if (oc != null) {
            OrchidContext o = (OrchidContext) localOC.get();

            // Repeated calls within one request push the device only once; later calls return the
            // same context.
            if (o == null) {
                oc.pushNewDevice(pageContext);
                localOC.set(oc);
            }

            return oc;
        } else {
            // Without a context on the request, the record is cleared and null is returned, so
            // callers must handle null.
            localOC.set(null);
            return null;
        }

    }

    static protected OWidget getDelegator(OrchidContext oc) {
        OWidget widget = (OWidget) oc.getDevice().getRequest().getAttribute(
                JspRenderer.DELEGATOR);

        // Falls back to the widget that JspRenderer pushed as include parent when no delegator
        // attribute is set.
        if (widget == null) {
            widget = ((OrchidContextImpl) oc).getIncludeParent();
        }

        return widget;
    }
}
