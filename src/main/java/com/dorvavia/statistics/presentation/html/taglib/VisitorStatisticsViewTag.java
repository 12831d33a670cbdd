/*
 * Loads the visitor statistics view configuration from visitorStatisticsView.properties, resolved
 * by ExtendedProperties to a full config path. It stores that configuration in page scope under
 * the tag id when an id is set. The file is read again on every start tag, and the body is never
 * rendered.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.VisitorStatisticsViewConfiguration;
import com.dorvavia.util.ExtendedProperties;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class VisitorStatisticsViewTag extends TagSupport
{
    protected static final String CLASS = VisitorStatisticsViewTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    VisitorStatisticsViewConfiguration config;
    
    public int doStartTag() 
    throws JspTagException
    {
        try
        {
            File configFile = ExtendedProperties.getConfigPropertiesFullPath("visitorStatisticsView.properties");
            config = new VisitorStatisticsViewConfiguration(configFile);
            if(id != null)
            {
                pageContext.setAttribute(id, config, PageContext.PAGE_SCOPE);
            }
        }
        catch(IOException e)
        {
            // Only an IOException is turned into a JspTagException, and only its message is kept,
            // not its cause.
            throw new JspTagException("Can't read configuration: " + e.getMessage());
        }
        
        return SKIP_BODY;
    }

}
