/*
 * Loop tag over the categories of the report context. LoopTagSupport calls prepare once before the
 * loop; it looks the context up in page scope and hands the category iterator to the base
 * IteratorTag. getSelectedValue then reports the context's current category, so a select list can
 * mark it.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

public class CategoriesTag
    extends IteratorTag
{
    protected final static String CLASS = CategoriesTag.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    ReportContext context;
    String contextName = "context";
    
    public CategoriesTag ()
    {
    }

    /**
     * Looks up the report context and iterates over its categories.
     */
    public void prepare ()
        throws JspTagException
    {
        try {
            context = (ReportContext) pageContext.getAttribute(contextName, 
                                                               PageContext.PAGE_SCOPE);
            context.getManager();
            setIterator(context.getServletViews().getCategories());
        } catch (Exception e) {
            logger.throwing(CLASS, "prepare", e);
            // Any lookup failure, such as a missing context, surfaces only as this message key;
            // the cause is logged, not attached.
            throw new JspTagException ("statistics.managerunavailable");
        }

    }

    public String getCurrentCategory ()
    {
        // Every item must be a String, or this cast fails.
        return (String) getCurrent();
    }

    public String getSelectedValue ()
    {
        // Relies on prepare having stored the context.
        return context.getCategory();
    }   

    public void setContextName (String name)
    {
        this.contextName = name;
    }
}
