package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Write out the current item of the current tag parent IterationTag.
 */
public class IterationItemDisplayTag extends IterationItemTag
{
    protected static final String CLASS = IterationItemDisplayTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public final static String contextName = "context";
    protected ReportContext context;
    protected boolean localize;
    protected boolean urlEncode;

    /**
     * Called from doStartTag before writing the current value
     to the HTML output.
     */
    @Override
    public void prepare ()
    {
        // The superclass runs first so that an id attribute holds the current item before output.
        super.prepare();
        
        // The context is needed only when localize is set; a missing one then fails inside
        // doStartTag.
        context = (ReportContext) pageContext.getAttribute(contextName, PageContext.PAGE_SCOPE);
    }

    public int doStartTag()
        throws JspException
    {
        prepare();

        try {
            Object current = getCurrent();
            logger.logp(Level.FINEST, CLASS, "doStartTag", "Current", new Object[] { current });

            // A null item, including the case of no enclosing IterationTag, writes nothing.
            if (current != null) {
                String text = current.toString();

                // Localized text is not HTML-escaped.
                text = localize ? context.localize(text) : (urlEncode ? text : escapeHtml(text));

                // URL encoding takes the place of escaping, since its output holds no
                // HTML-special characters, so a&b becomes a%26b.
                text = urlEncode ? URLEncoder.encode(text, "UTF-8") : text;

                pageContext.getOut().write(text);
            }
            
            return SKIP_BODY;
        }
        catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed and every failure is reported under
            // "statistics.managerunavailable".
            throw new JspException("statistics.managerunavailable", e);
        }
    }

    /**
     * If localize is true, the text is localized through the report context,
     otherwise normal toString is used.
     */
    public void setLocalize(String localizeSetting)
    {
        // Only "true", in any letter case, enables localization; null and any other value disable
        // it.
        localize = Boolean.valueOf(localizeSetting).booleanValue();
        logger.logp(Level.FINER, CLASS, "setLocalize", "Set localization", new Object[] { localizeSetting, new Boolean(localize) });
    }
    
    /**
     * If urlEncode is true, we will apply URLEncoder on the string representation of the
     * iteration item.
     * @param setting "true" or "false"
     */
    public void setUrlEncode (String setting) {
        this.urlEncode = Boolean.valueOf(setting).booleanValue();
    }

    /**
     * Replaces the five HTML-special characters, so a"b becomes a&quot;b. value must not be null.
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
