/*
 * JSP tag that prints a URL for a whole content path plus any parameters added by nested Parameter
 * tags. The parent's doStartTag clears the parameter map and the children fill it while the body
 * runs. doEndTag then passes the path, parameters and evaluated prefix to the request's
 * URLBuilder.
 */
package com.dorvavia.cm.servlet.taglib;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.URLBuilder;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Builds 'generic' url's.
 */
@PublicApi
public class Link
    extends AbstractContentPathTag
    implements ParameterTag
{
    /** Url prefix */
    private String _prefix;

    /**
     * Url prefix.
     */
    public void setPrefix(String prefix)
    {
        _prefix = prefix;
    }

    public void release()
    {
        super.release();
        _prefix = null;
    }

    protected String getPrefix()
        throws JspException
    {
        return _prefix != null ? (String)evaluate(_prefix) : null;
    }

    public int doEndTag()
        throws JspException
    {
        PageContext pageContext = getPageContext();
        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
        URLBuilder urlBuilder = RequestPreparator.getURLBuilder(req);

        try {
            // Unlike File, the whole path goes to createUrl, even when it is empty, and
            // getParameters() is null when no Parameter child ran.
            String link =
                urlBuilder.createUrl(getPrefix(), getContentPath(), getParameters(), req);

            try {
                getPageContext().getOut().print(link);
            } catch (IOException ioe) {
                throw new JspException("Unable to print link:" + link, ioe);
            }

            return EVAL_PAGE;
        } catch (CMException cme) {
            throw new JspException("Unable to create link", cme);
        }
    }
}
