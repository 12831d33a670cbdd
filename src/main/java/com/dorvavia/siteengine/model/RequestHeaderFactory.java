/*
 * Creates a RequestHeader whose values come from the given servlet request.
 */
package com.dorvavia.siteengine.model;

import javax.servlet.http.HttpServletRequest;

public class RequestHeaderFactory
{
	public RequestHeader createRequestHeader(HttpServletRequest request)
    {
	    return new RequestHeaderFromHttpServletRequest(request);
    }
}
