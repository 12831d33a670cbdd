/*
 * Wraps its body in a link to another report when the report context says the report named by item
 * exists; otherwise the body is written unchanged. All work happens in doEndTag, after the body
 * has been buffered, so the anchor can be opened before the body is copied out.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LinkToReportTag extends BodyTagSupport
{
    protected static final String CLASS = LinkToReportTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    String item;

    public LinkToReportTag ()
    {
    }

    public int doEndTag ()
        throws JspException
    {
        try {
            getBodyContent();
            ReportContext context = ReportContext.getReportContext(pageContext);
            boolean reportExists = context.reportExists(item);
            JspWriter out = pageContext.getOut();

            logger.logp(Level.FINER, CLASS, "doEndTag", (reportExists?"Making link" : "Not making link"), 
                        new Object[] {item});
            if (reportExists) {
                // item is HTML-escaped for the href fragment and URL-encoded for the setReport
                // call, so a b&c appears as a b&amp;c in the href and a+b%26c in the script.
                out.print("<a href=\"#"+escapeHtml(item)+"\" onClick=\"setReport('"+URLEncoder.encode(item, "UTF-8")+"');submitTheForm();\">");
            }
            // Body content is null when the tag has no body, and then only the link markup, if
            // any, is written.
            if (bodyContent != null) {
                bodyContent.writeOut(out);
            }
            if (reportExists) {
                out.print("</a>");
            }
            return EVAL_PAGE;
        } catch (IOException e) {
            throw new JspException (e);
        }
    }

    public void setItem (String item)
    {
        this.item = item;
    }

    private static String escapeHtml (String value)
    {
        if (value == null) {
            // Null turns into an empty string.
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
