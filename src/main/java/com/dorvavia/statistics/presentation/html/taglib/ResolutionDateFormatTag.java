/*
 * Writes a Date found in the page context, formatted with the shortest date pattern of the time
 * resolution selected in the report context, and never renders a body. doStartTag reads the Date
 * under variableName, then the ReportContext under contextName in page scope, and takes the format
 * from the selection's resolution for the context locale. Any failure, including a missing
 * context, is logged and rethrown as a JspException.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;
import com.dorvavia.statistics.time.TimeResolution;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class expects a ReportContext context
 * 
 *
 */
public class ResolutionDateFormatTag extends BodyTagSupport
{
    protected static final String CLASS = ResolutionDateFormatTag.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Set by the container through setPageContext before doStartTag; doStartTag reads this field.
     */
    PageContext pageContext;
    String variableName;
    String contextName = "context";

    public int doStartTag() throws JspException
    {
        try
        {
            // Looked up in page scope only; a missing date writes nothing instead of failing.
            Date date = (Date)pageContext.getAttribute(variableName);

            if(date != null)
            {
                ReportContext context = (ReportContext)pageContext.getAttribute(contextName,PageContext.PAGE_SCOPE);
                TimeResolution resolution = context.getTimeSelection().getTimeResolution();
                SimpleDateFormat sdf = resolution.getMinimalDateFormat(context.getLocale());
                // When the resolution has no minimal format, nothing is written.
                if(sdf != null)
                {
                    String formatted = sdf.format(date);
                    pageContext.getOut().write(formatted); 
                }
            }
            
            return SKIP_BODY;
        }
        catch(Exception e)
        {
            logger.throwing(CLASS,"doStartTag",e);
            throw new JspException(e.getMessage(),e);
        }

    }

    public void setVariableName(String n)
    {
        variableName = n;
    }

    
    public void setPageContext(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }

}
