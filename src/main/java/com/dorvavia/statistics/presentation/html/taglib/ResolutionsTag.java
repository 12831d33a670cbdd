/*
 * Iterates over five fixed resolution names, HOUR through YEAR, and reports the name of the
 * resolution currently selected in the report context so that child tags can mark it. prepare must
 * run before getSelectedValue, because it loads the context that getSelectedValue reads.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Logger;

import javax.servlet.jsp.PageContext;

public class ResolutionsTag extends ArrayIteratorTag
{
    protected static final String CLASS = ResolutionsTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    ReportContext context;

    String[] resolutions = { "HOUR", "DAY", "WEEK", "MONTH", "YEAR" };
    String contextName = "context";
    
    public void prepare()
    {
        context = (ReportContext)pageContext.getAttribute(contextName, PageContext.PAGE_SCOPE);
        setArray(resolutions);
    }
    
    public String getSelectedValue()
    {
        // Null when nothing is selected, so children that compare items with it match no item.
        if (context.getTimeSelection() == null || context.getTimeSelection().getTimeResolution() == null)
        {
            return null;
        }
        return context.getTimeSelection().getTimeResolution().getResolutionName();
    }

    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }
}
