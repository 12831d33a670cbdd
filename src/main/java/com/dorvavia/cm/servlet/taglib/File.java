/*
 * JSP tag that prints the URL of a file belonging to a single content item. doEndTag builds the
 * content path from the inherited path and content attributes and takes its last id. It passes
 * that id, with the evaluated prefix and file, to the request's URLBuilder and writes the
 * resulting URL to the page output.
 */
package com.dorvavia.cm.servlet.taglib;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.URLBuilder;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Builds content specific urls.
 */
@PublicApi
public class File
    extends AbstractContentPathTag
{
    /** Selected File */
    private String _file;
    /** Url prefix */
    private String _prefix;

    /**
     * Selected File.
     */
    public void setFile(String file)
    {
        _file = file;
    }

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
        // Cleared after super.release() so a reused instance does not carry over a previous use's
        // attributes.
        _file = null;
        _prefix = null;
    }

    protected String getFile()
        throws JspException
    {
        // The attribute is used literally unless it has the form ${...}; either way the result is
        // cast to String.
        return _file != null ? (String)evaluate(_file) : null;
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
            ContentId[] cId = getContentPath();

            // A path [A, B] with content C gives [A, B, C] and links to C. Without content it
            // links to B. With neither attribute the path is empty and this throws.
            if (cId.length < 1)
                throw new JspException("Content id missing");

            String link = urlBuilder.createFileUrl(getPrefix(), cId[cId.length-1], getFile(), req);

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
