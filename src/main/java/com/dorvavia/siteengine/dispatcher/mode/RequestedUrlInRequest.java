package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.common.servlet.RequestUrlFactory;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Stores and retrieves the URL requested by the user.
 * 
 * It only stores an URL that is not already stored.
 *
 */
public class RequestedUrlInRequest
{
    private static final String REQUESTED_URL_ATTRIBUTE = "p.requestedUrl";

    private final RequestUrlFactory requestUrlFactory;

    public RequestedUrlInRequest(RequestUrlFactory requestUrlFactory)
    {
        this.requestUrlFactory = requestUrlFactory;
    }
    
    /**
     * 
     * It only stores an URL that is not already stored.
     * 
     * @param request
     */
    public void saveRequestedUrlIfNotAlreadySaved(HttpServletRequest request)
    {
        URI storedUrl = getRequestedUrl(request);

        // Keeps the first URL stored for this request; later calls, even after a forward, leave it
        // unchanged.
        if (!hasAlreadyStoredUrl(storedUrl))
        {
             storeRequestUrl(request);
        }
    }

    private void storeRequestUrl(HttpServletRequest request)
    {
        URI requestUrl = requestUrlFactory.createRequestUrl(request);
     
        request.setAttribute(REQUESTED_URL_ATTRIBUTE, requestUrl);
    }

    private boolean hasAlreadyStoredUrl(URI storedUrl)
    {
        return storedUrl != null;
    }
    
    /**
     * Gets the requestUrl that was set 
     */
    public URI getRequestedUrl(HttpServletRequest request)
    {
        // Null until saveRequestedUrlIfNotAlreadySaved has run for this request; the cast throws
        // if another type is stored under the attribute.
        return (URI) request.getAttribute(REQUESTED_URL_ATTRIBUTE);
    }
}
