/*
 * Writes the response for newly created content. It sets no-cache caching, an absolute Location, a
 * relative Content-Location, an ETag and Last-Modified, applies them, and then sets status 201
 * Created.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.servlet.impl.ContentResponseHeader;
import com.dorvavia.cm.webservice.ContentLocationResolver;
import com.dorvavia.cm.webservice.HttpServletResponseHeaderFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseHeaderCreatedContent
    implements ResponseHeader
{
	private final HttpServletResponseHeaderFactory responseHeaderFactory;
	private final ContentLocationResolver relativeContentLocationResolver;
	private final ContentLocationResolver absoluteContentLocationResolver;

    public ResponseHeaderCreatedContent(ContentLocationResolver relativeContentLocationResolver,
    		ContentLocationResolver absoluteContentLocationResolver, HttpServletResponseHeaderFactory responseHeaderFactory)
    {
    	this.relativeContentLocationResolver = relativeContentLocationResolver;
    	this.absoluteContentLocationResolver = absoluteContentLocationResolver;
    	this.responseHeaderFactory = responseHeaderFactory;
    }

	public void setContentHeaders(ContentId contentId, ContentRead content, HttpServletResponse response, HttpServletRequest request)
	    throws CMException
    {
        ContentResponseHeader header = responseHeaderFactory.newResponseHeader(response);
        header.setAccessLevel("no-cache");

        // The absolute resolver receives contentId.getContentId(), while the relative resolver
        // below receives contentId as passed.
        String absoluteLocation = this.absoluteContentLocationResolver.getLocationForContent(contentId.getContentId(), "", request);
        header.setLocation(absoluteLocation);

        String relativeContentLocationString = this.relativeContentLocationResolver.getLocationForContent(contentId, "", request);
        header.setContentLocation(relativeContentLocationString);

        header.setETag(content);
        header.setLastModified(content);
        header.apply();

        // The status is set after the headers are applied; it is always 201 whatever the content.
        response.setStatus(HttpServletResponse.SC_CREATED);
    }
}
