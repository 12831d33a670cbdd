/*
 * Writes the start of the report's selected time span as a period label for its resolution, then
 * skips the body. doStartTag reads the ReportContext under contextName from page scope, turns the
 * time selection's start time into a Date and lets the resolution format it for the context
 * locale. A missing selection or resolution writes nothing. A missing context or any other
 * exception becomes a JspException.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ResolutionPeriodTag extends BodyTagSupport
{
    protected static final String CLASS = ResolutionDateFormatTag.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    String variableName;
    String contextName = "context";

    public int doStartTag() throws JspException
    {
        try
        {
            ReportContext context = (ReportContext)pageContext.getAttribute(contextName, PageContext.PAGE_SCOPE);
            TimeSelection timeSelection = context.getTimeSelection();
            
            if(timeSelection != null)
            {
                // The Date constructor treats getStartTime as milliseconds since the epoch.
                Date date = new Date(timeSelection.getStartTime());
                TimeResolution resolution = timeSelection.getTimeResolution();
                if(resolution != null)
                {
                    String formatted = resolution.formatDateAsPeriod(context.getLocale(), date);
                    pageContext.getOut().write(formatted); 
                }
            }
            // SKIP_BODY: the only output is the label written above.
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
