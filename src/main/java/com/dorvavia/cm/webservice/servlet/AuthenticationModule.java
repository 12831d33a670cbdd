/*
 * Servlet filter that, during init, combines two authenticators into one: HTTP basic authorization
 * and, if its setup succeeds, cookie login. Both are backed by the CM client's policy server. Each
 * request goes to handleAuthentication and continues down the chain only on success. Logout then
 * follows that chain call even when the chain throws. Any exception in this path is rethrown
 * wrapped in a ServletException.
 */
package com.dorvavia.cm.webservice.servlet;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.Authenticator;
import com.dorvavia.cm.webservice.AuthenticatorCombinator;
import com.dorvavia.cm.webservice.AuthenticatorFromCookie;
import com.dorvavia.cm.webservice.AuthenticatorHttpBasicAuthorization;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.user.server.jsp.UserFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates each request with HTTP basic authorization or a login
 * cookie; only authenticated requests are passed on, others get a 401.
 */
public class AuthenticationModule implements Filter {	
	/**
	 * Built in init and released in destroy; every request through this filter instance shares it.
	 */
	private Authenticator authenticator; 
	
	public void destroy() {
		if (authenticator != null) {
			authenticator.destroy();
			authenticator = null;
		}
	}

	/**
	 * Failing to get the CM client stops filter setup, whereas a failing cookie authenticator only
	 * disables cookie login with a warning. Basic authorization is added to the list first and the
	 * cookie authenticator second.
	 */
	public void init(FilterConfig config) throws ServletException {
		CmClient cmClient;

		try {
			cmClient =
				InternalApplicationUtil.getCmClient(config.getServletContext());
		} catch (ApplicationException e) {
			throw new RuntimeException(e);
		}

		List<Authenticator> authenticators = 
		    new ArrayList<Authenticator>(2); 
		
		PolicyCMServer cmServer = cmClient.getPolicyCMServer();
		authenticators.add(new AuthenticatorHttpBasicAuthorization(cmServer,
				cmClient.getUserServer()));

		try {
			authenticators.add(new AuthenticatorFromCookie(UserFactory.getInstance(),
			        cmServer));
		} catch (ServletException e) {
			LogUtil.getLog().warning("cannot instantiate cookie based authentication " +
			        "classes. Authentication from cookies will be disabled");
		}

		authenticator = new AuthenticatorCombinator(authenticators);
	}

	public void doFilter(
			ServletRequest request, ServletResponse response,
			FilterChain chain) 
	throws IOException, ServletException {
		try
		{
			// When login fails nothing is passed on, and the 401 status set in
			// handleAuthentication is the whole reply.
			if(this.handleAuthentication((HttpServletRequest)request, (HttpServletResponse)response))
			{
				try
				{
					chain.doFilter(request, response);
				}
				finally
				{
					// Runs in finally so this request's login is undone even if later filters or
					// the servlet throw.
					authenticator.logout();
				}
			}
		}
		catch (Exception e)
		{
			// Wraps everything, including an IOException or ServletException already thrown by the
			// chain, in a new ServletException.
			throw new ServletException(e);
		}
	}

	/**
	 * Returns true when the authenticator accepts the request. Otherwise it sets status 401 with a
	 * plain-text UTF-8 content type and no body, and returns false.
	 */
	public boolean handleAuthentication(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		boolean loggedIn = false;
		
		if(authenticator.login(request, response)) 
		{
			loggedIn = true;
		}
		else
		{
			response.setContentType("text/plain;charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
		
		return loggedIn;
	}
}
