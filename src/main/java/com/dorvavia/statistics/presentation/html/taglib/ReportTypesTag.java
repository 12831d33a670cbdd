/*
 * Loop tag over the report types of the report context. LoopTagSupport calls prepare once; it
 * looks up the context and iterates over getReportTypes. getSelectedValue returns the context's
 * current report type.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * An iterator tag for report types.
 */
public class ReportTypesTag
    extends IteratorTag
{
    protected final static String CLASS = ReportTypesTag.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * This class's own page context field, filled by setPageContext below and read by prepare; it
     * hides the inherited field of the same name.
     */
    PageContext pageContext;
    String parameterName;

    ReportContext context;
    String contextName = "context";
    
    public ReportTypesTag ()
    {
    }

    /**
     * Looks up the report context and iterates over its report types.
     */
    public void prepare ()
        throws JspTagException
    {
        try {
            context = (ReportContext) pageContext.getAttribute(contextName, 
                                                               PageContext.PAGE_SCOPE);
            setIterator(context.getReportTypes().iterator());
        } catch (Exception e) {
            logger.throwing(CLASS, "prepare", e);
            throw new JspTagException (e.getMessage());
        }
    }

    public String getSelectedValue ()
    {
        return context.getReportType();
    }   

    public void setPageContext (PageContext context)
    {
        // Stores the context only in this class's field; the inherited setPageContext is not
        // called.
        this.pageContext = context;
    }

    public String getCurrentReportType ()
    {
        // Every item must be a String, or this cast fails.
        return (String) getCurrent();
    }
    
    public void setContextName (String name)
    {
        this.contextName = name;
    }
}
