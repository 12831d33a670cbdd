/*
 * Marks the response as uncacheable and gives it a Last-Modified date, applying both through the
 * header factory. Unlike the other implementations, it sets no ETag, no max-age and no status.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.servlet.impl.ContentResponseHeader;
import com.dorvavia.cm.webservice.HttpServletResponseHeaderFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseHeaderUncachable
    implements ResponseHeader
{
    private HttpServletResponseHeaderFactory _responseHeaderFactory;

    public ResponseHeaderUncachable(HttpServletResponseHeaderFactory responseHeaderFactory)
    {
        _responseHeaderFactory = responseHeaderFactory;
    }

    public void setContentHeaders(ContentId contentId, ContentRead content, HttpServletResponse response, HttpServletRequest request)
            throws CMException
    {
        ContentResponseHeader header = _responseHeaderFactory.newResponseHeader(response);
        header.setAccessLevel("no-cache");
        // Last-Modified is still sent, so clients keep a modification date even though caching is
        // disabled.
        header.setLastModified(content);
        header.apply();
    }

}
