/*
 * Reads the report context that a context tag published in page scope under the name context.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Logger;

import javax.servlet.jsp.PageContext;

public class ContextUtil
{
    protected final static String CLASS = ContextUtil.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    public final static String CONTEXT_ATTRIBUTE = "context";
    
    /**
     * Returns null when no such attribute exists, and throws ClassCastException when it holds
     * another type.
     */
    public static ReportContext getReportContext (PageContext pageContext)
    {
        return (ReportContext) pageContext.getAttribute(CONTEXT_ATTRIBUTE, 
                                                        PageContext.PAGE_SCOPE);
    }
    
}
