/*
 * Renders the report's children pie chart as an HTML image map, followed by an img tag pointing at
 * chart.png. The data comes from the context's children time bin group for the current presenter
 * and time selection. When setTable names a page attribute, that Object[][] table is used instead.
 * Width and height go both to the chart and into the image URL, and when no chart is returned
 * nothing is written.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.RenderedChart;
import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A tag that writes a pie chart image.
 */
public class PieChartTag extends BodyTagSupport
{
    protected static final String CLASS = PieChartTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Left at -1 when unset, and then written as -1 into the URL.
     */
    int width = -1;
    int height = -1;           

    String tableName;

    String contextName = "context";

    public int doStartTag ()
        throws JspException
    {
        try {
            ReportContext context = (ReportContext) pageContext.getAttribute(contextName, 
                                                                             PageContext.PAGE_SCOPE);
            RenderedChart chart;

            // Without a table name, the chart data is derived from the context itself.
            if (tableName == null) {
                chart = context.getRenderedPieChart("children", 
                                                    width, 
                                                    height,
                                                    context.getChildrenTimeBinGroup(context.getPresenter(),
                                                                                    context.getTimeSelection()));
            } else {
                // The named page attribute must hold an Object[][]; a missing one is passed on as
                // null.
                Object[][] table = (Object[][]) pageContext.getAttribute(tableName, 
                                                                         PageContext.PAGE_SCOPE);
                chart = context.getRenderedPieChart("children", 
                                                                 width, 
                                                                 height, 
                                                                 table);
            }
            if (chart != null) {
                // The URL object only carries a path and query; appendReportParameters returns it
                // with the report's parameters added.
                URL url = context.appendReportParameters(new URL("http:chart.png?charttype=pie&chartid=children"));
                JspWriter writer = pageContext.getOut();
                writer.write(chart.getHTMLMap());
                writer.write("\r\n");
                // For width 400 and height 300, the src ends in &width=400&height=300 after the
                // chart type, chart id and report parameters.
                String urlString = url.getPath() + "?" + url.getQuery() + "&width=" + width + "&height="+height;
                writer.write("<img border=\"0\" usemap=\"#piechart\" src=\"" + urlString +"\" />");
            }
            return SKIP_BODY;
        } catch (Exception e) {
            logger.log(Level.WARNING, "doStartTag() failed", e);
            // The exception is logged with its stack trace, and only its message goes into the
            // JspException.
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
    
    /**
     * Use the table in this page attribute to display the 
     chart, instead of the children time bin group of the report.
     */
    public void setTable (String name)
    {
        this.tableName = name;
    }

    public void setContextName (String name)
    {
        this.contextName = name;
    }
}
