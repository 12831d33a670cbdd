/*
 * Creates or reuses one ReportContext per request and exposes it to nested tags and EL. The
 * context is kept in request scope under this class's name, so every context tag in the same
 * request shares one instance. doStartTag publishes it in page scope under the tag id and, when
 * view is set, publishes the context's view under that name. The other tags here look up the page
 * attribute context by default, so the id should be context unless they set contextName. The body
 * is always evaluated.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ContextTag extends BodyTagSupport
{
    protected final static String CLASS = ContextTag.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    ReportContext statisticsContext;
    String category;
    String reportType;
    String report;
    String viewName;

    public ContextTag ()
    {
    }

    public int doStartTag ()
        throws JspException
    {
        try {
            // An included page in the same request finds the existing context here instead of
            // building a new one.
            statisticsContext = (ReportContext) pageContext.getAttribute(CLASS, PageContext.REQUEST_SCOPE);
            if (statisticsContext == null) {
                statisticsContext = new ReportContext(pageContext.getServletContext(),
                                                      pageContext.getRequest(), 
                                                      pageContext.getResponse());
                pageContext.setAttribute(CLASS, 
                                         statisticsContext,
                                         PageContext.REQUEST_SCOPE);
            }
            // For subtags.
            pageContext.setAttribute(getId(), 
                                     statisticsContext, 
                                     PageContext.PAGE_SCOPE);
            // Without a view name only the context itself is published.
            if (viewName != null) {
                // For EL expressions with minimal typing.
                pageContext.setAttribute(viewName, 
                                         statisticsContext.getView(),
                                         PageContext.PAGE_SCOPE);
            }
            return EVAL_BODY_INCLUDE;
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed, and the cause stays attached to the JspException.
            throw new JspException ("Couldn't create statistics context: " + e.getMessage(), e);
        }
    }

    public void setView (String name)
    {
        viewName = name;
    }
}
