/*
 * Writes the report total over the selected interval, formatted with a DecimalFormat pattern and
 * the number symbols of the context's locale, then skips the body. A null total writes nothing.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * At the moment we only write out the report total over the selected interval.
 */
public class ReportTotalTag extends BodyTagSupport
{
    protected final static String CLASS=ReportTotalTag.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Default pattern: at most one fraction digit and no grouping, so 1234.56 prints as 1234.6 and
     * 12.0 as 12.
     */
    protected String formatString = "0.#";
    String contextName = "context";

    public int doStartTag ()
        throws JspException
    {
        try {
            ReportContext context = (ReportContext) pageContext.getAttribute(contextName, 
                                                                             PageContext.PAGE_SCOPE);
            JspWriter out = pageContext.getOut();
            Number total = context.getReportTotalOverSelection();
            if (total != null) {
                // Uses the tag's format string with the number symbols of the context locale.
                NumberFormat format = new DecimalFormat(formatString,
                                                        new DecimalFormatSymbols(context.getLocale()));
                // With a locale whose decimal separator is a comma, the same 1234.56 prints as
                // 1234,6.
                out.write(format.format(total));
            }
            return SKIP_BODY;
        } catch (Exception e) {
            logger.throwing(CLASS, "doStartTag", e);
            // The cause stays attached.
            throw new JspException (e.getMessage(), e);
        }
    }

    public void setFormatString (String format)
    {
        // An invalid pattern makes the DecimalFormat constructor throw during doStartTag, which is
        // then turned into a JspException.
        formatString = format;
    }

    public void setContextName (String name)
    {
        this.contextName = name;
    }
}
