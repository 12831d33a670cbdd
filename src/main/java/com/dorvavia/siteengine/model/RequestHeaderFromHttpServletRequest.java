/*
 * Adapts an HttpServletRequest to RequestHeaderImpl by wrapping it in a
 * HeaderGetterHttpServletRequest, which is all the superclass receives.
 */
package com.dorvavia.siteengine.model;

import com.dorvavia.cm.servlet.impl.HeaderGetterHttpServletRequest;
import com.dorvavia.siteengine.dispatcher.mode.RequestHeaderImpl;

import javax.servlet.http.HttpServletRequest;

public class RequestHeaderFromHttpServletRequest extends RequestHeaderImpl
{
	public RequestHeaderFromHttpServletRequest(HttpServletRequest request)
    {
	    super(new HeaderGetterHttpServletRequest(request));
    }
}
