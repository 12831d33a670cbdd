/*
 * Renders a widget by including a JSP template in the current request. Before the include it
 * publishes the Orchid context, and the delegator widget if one is set, as request attributes that
 * the template reads back, for example through TemplateJspPage. The widget is pushed as include
 * parent while the include runs and popped afterwards.
 */
package com.dorvavia.orchid.render;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Renderer that renderers its contents from a JSP template.
 */
@PublicApi
public class JspRenderer implements Renderer {

    protected static final String CLASS =
        JspRenderer.class.getName();

    protected static final Logger logger =
        Logger.getLogger(CLASS);

    String jspTemplate;

    private OWidget delegator = null;

    /**
     * Resolved from the template on the first render and reused afterwards, so the path handler of
     * the first context decides it for every later render.
     */
    private String includePath = null;

    /**
     * Request attribute names shared with TemplateJspPage, which reads and clears them.
     */
    public static String DELEGATOR = "delegator";

    public static String ORCHID_CONTEXT = "oc";

    public JspRenderer(String jspTemplate) {
        this.jspTemplate = jspTemplate;
    }

    public JspRenderer(String jspTemplate, OWidget delegator) {
        this(jspTemplate);
        setDelegator(delegator);
    }

    public void setDelegator(OWidget delegator) {
        this.delegator = delegator;
    }

    @Override
    public void render(OrchidContext oc, OWidget widget)
            throws IOException {
        includeJspTemplate(oc, widget);

    }

    /**
     * Includes the JSP template for the given widget.
     */
    protected void includeJspTemplate(OrchidContext orchidContext, OWidget widget) {
        // The cast requires the context to be an OrchidContextImpl; any other implementation fails
        // with a ClassCastException.
        OrchidContextImpl oc = (OrchidContextImpl) orchidContext;

        oc.pushIncludeParent(widget);

        oc.getRequest().setAttribute(ORCHID_CONTEXT, oc);

        if (delegator != null)
            oc.getRequest().setAttribute(DELEGATOR, delegator);

        if (includePath == null)
            includePath = oc.getPathHandler().makeIncludePath(jspTemplate);

        try {

            ServletResponse response = oc.getResponse();

            logger.logp(Level.FINEST,
                CLASS,
                "includeJspTemplate",
                " Response committed: " + response.isCommitted() + " (includepath: " + includePath
                    + ")");

            oc.include(includePath);
        } catch (Exception e) {
            // Include failures are logged and swallowed, so render never reports them to its
            // caller.
            logger.logp(Level.SEVERE, CLASS, "includeJspTemplate", "Exception while including", e);
        } finally {
            oc.popIncludeParent();

            ServletRequest request = oc.getRequest();

            // Clearing the delegator keeps it from carrying over into a later include that sets
            // none; the context attribute stays set.
            if (request != null)
                request.setAttribute(DELEGATOR, null);
        }
    }

    public String getJspTemplate() {
        return jspTemplate;
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the template name, so renderers with different delegators on
        // the same template are equal.
        return jspTemplate.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof JspRenderer) {
            if (((JspRenderer) o).getJspTemplate().equals(jspTemplate))
                return true;
        }

        return false;
    }
}
