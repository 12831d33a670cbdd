/*
 * Renders the default bar chart of the report context as an HTML image map, followed by an img tag
 * that points at chart.png. The context is read from page scope under contextName, and the chart
 * is requested at the tag's width and height. When the context returns no chart, nothing is
 * written.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.RenderedChart;
import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.net.URL;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A tag that writes a bar chart image.
 */
public class BarChartTag extends BodyTagSupport
{
    protected static final String CLASS = BarChartTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Left at -1 when the attribute is unset, and then passed as -1 both to the context and into
     * the image URL.
     */
    int width = -1;
    int height = -1;           

    String contextName = "context";

    public int doStartTag ()
        throws JspException
    {
        try {
            ReportContext context = (ReportContext) pageContext.getAttribute(contextName, 
                                                                             PageContext.PAGE_SCOPE);
            
            RenderedChart chart = context.getRenderedBarChart("default", 
                                                                 width, 
                                                                 height);
            if (chart != null) {
                // The URL object only carries a path and query; appendReportParameters returns it
                // with the report's own parameters added.
                URL url = context.appendReportParameters(new URL("http:chart.png?charttype=bar&chartid=default"));
                JspWriter writer = pageContext.getOut();
                writer.write(chart.getHTMLMap());
                writer.write("\r\n");
                // Joins the returned path and query with the size, so for width 300 and height 200
                // the src ends in &width=300&height=200.
                String urlString = url.getPath() + "?" + url.getQuery() + "&width=" + width + "&height="+height;
                writer.write("<img border=\"0\" usemap=\"#barchart\" src=\"" + urlString +"\" />");
            }
            return SKIP_BODY;
        } catch (Exception e) {
            logger.throwing(CLASS, "doStartTag", e);
            // Only the message is passed on; the exception itself goes to the log through
            // logger.throwing.
            throw new JspException (e.getMessage());
        }
    }

    public void setWidth (int width)
    {
        this.width = width;
    }

    public void setHeight (int height)
    {
        this.height = height;
    }
    
    public void setContextName (String name)
    {
        this.contextName = name;
    }

}
