package com.dorvavia.cm.servlet;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.http.HttpServletRequest;

/**
 * A static convenience wrapper; it adds nothing beyond the builder's createUrl, including its null
 * result.
 */
@PublicApi
public class UrlBuilderUtil
{
    /**
     * Returns a link to a resource with id given as argument, using the url
     * builder provided.
     */
    public static String createUrl(URLBuilder ub, ContentId contentId, HttpServletRequest httpRequest)
        throws CMException
    {
        return ub.createUrl(contentId, httpRequest);
    }    
}
