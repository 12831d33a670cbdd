/*
 * Binds each request to a servlet session and stores that session and the request's locale on the
 * Orchid context, then returns GOTO_NEXT so request handling continues.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.lifecycle.impl.RequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SimpleSessionHandler implements SessionHandler
{
	public SimpleSessionHandler() {}

	public void init ( OrchidContext oc )
	{
	}

	public int reconstituteSession ( OrchidContext oc )
	{
		HttpServletRequest req = (HttpServletRequest) oc.getDevice().getRequest();
		HttpServletResponse resp = (HttpServletResponse) oc.getDevice().getResponse();

		// Passing true creates a session when the request has none, so the context never gets a
		// null session from here.
		HttpSession session = req.getSession( true );

		( (OrchidContextImpl) oc).setHttpSession( session );
		( (OrchidContextImpl) oc).setLocale( oc.getDevice().getRequest().getLocale() );

		return RequestHandler.GOTO_NEXT;
	}
}
