/*
 * Sets headers for reading a content: an access level derived from the content and server, an ETag
 * and a Last-Modified. Max-age is one year only when the content was addressed by a non-symbolic
 * id and is a committed, versioned version. Every other case gets max-age 0.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.servlet.impl.ContentResponseHeader;
import com.dorvavia.cm.webservice.HttpServletResponseHeaderFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseHeaderForGetContent
    implements ResponseHeader
{
    /**
     * 60*60*24*365 = 31,536,000 seconds, a 365-day year that fits easily in an int.
     */
    public static final int YEAR_SECONDS = 60 * 60 * 24 * 365;

    protected final ReadOnlyCMServer _cmServer;
    protected final HttpServletResponseHeaderFactory _responseHeaderFactory;

    public ResponseHeaderForGetContent(ReadOnlyCMServer cmServer, HttpServletResponseHeaderFactory responseHeaderFactory)
    {
        _cmServer = cmServer;
        _responseHeaderFactory = responseHeaderFactory;
    }

    public void setContentHeaders(ContentId contentId, ContentRead content, HttpServletResponse response, HttpServletRequest request)
        throws CMException
    {
        ContentResponseHeader header = _responseHeaderFactory.newResponseHeader(response);

        header.setAccessLevel(content, _cmServer);

        header.setETag(content);
        header.setLastModified(content);

        // The checks short-circuit, so getVersionInfo is called only for a non-symbolic id and
        // versioned content. Example: a symbolic id gives 0 even for committed content, while a
        // concrete id of a committed version gives 31,536,000.
        if (contentId.isSymbolicId() || content.isUnversionedContent() || !content.getVersionInfo().isCommitted())
        {
            header.setMaxAge(0);
        }
        else
        {
            header.setMaxAge(YEAR_SECONDS);
        }

        header.apply();
    }

}
