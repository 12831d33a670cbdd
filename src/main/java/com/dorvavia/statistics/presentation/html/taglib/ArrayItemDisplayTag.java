/*
 * Writes the current item of the nearest enclosing array iterator tag into the page. doStartTag
 * runs prepare, which publishes the item under the tag id and fetches the report context from page
 * scope. It then writes the item's text, localized through that context or HTML-escaped, and skips
 * the body.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Write out the current item of the current tag parent ArrayIteratorTag.
 */
public class ArrayItemDisplayTag extends ArrayItemTag
{
    protected static final String CLASS=ArrayItemDisplayTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Name of the page-scope attribute that prepare reads the report context from; the context is
     * used only when localize is set.
     */
    public final static String contextName = "context";
    protected ReportContext context;
    protected boolean localize;

    /**
     * Called from doStartTag before writing the current value
     to the HTML output.
     */
    public void prepare ()
    {
        super.prepare();
        
        context = (ReportContext) pageContext.getAttribute(contextName, PageContext.PAGE_SCOPE);
    }

    public int doStartTag ()
        throws JspException
    {
        prepare();

        try {
            Object current = getCurrent ();
            logger.logp(Level.FINEST, CLASS, "doStartTag", "Current", new Object[] { current });

            if (current != null) {
                String text = current.toString();

                // Localized text is written exactly as the context returns it, with no escaping;
                // otherwise a<b&c is written as a&lt;b&amp;c.
                text = localize?context.localize(text):escapeHtml(text);

                pageContext.getOut().write(text);
            }
            return SKIP_BODY;
        } catch (Exception e) {
            // Any failure becomes a JspException with this message key and the cause attached,
            // including a missing context while localize is set or a write error.
            throw new JspException("statistics.managerunavailable", e);
        }
    }

    public void setLocalize(String localizeSetting)
    {
        // Boolean.valueOf gives true only for "true" in any letter case, so null, "yes" or "1"
        // turn localization off.
        localize = Boolean.valueOf(localizeSetting).booleanValue();
        logger.logp(Level.FINER, CLASS, "setLocalize", "Set localization", new Object[] { localizeSetting, new Boolean(localize) });
    }

    /**
     * Replaces the five HTML-special characters, so a<b becomes a&lt;b. value must not be null.
     */
    private static String escapeHtml (String value)
    {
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
