/*
 * Sets the content server's current caller for the span of each request. init resolves the
 * PolicyCMServer and, when configured, builds a UserFactory of its own. Each request runs
 * preFilter, then the overridable doFilter hook that decides whether the chain continues, then
 * postFilter, which clears the caller. destroy releases what init acquired.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.jsp.ServletUserFactorySettings;
import com.dorvavia.user.server.jsp.UserFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter that is tasked with setting the current caller on the
 * ContentServer.
 */
@PublicApi
public class SetCurrentCallerFilter implements Filter {
	private static final Logger LOG = LogUtil.getLog();

	/**
	 * The content manager used by the current application.
	 */
	protected PolicyCMServer cmServer = null;

	/**
	 * The user factory for this application.
	 */
	protected UserFactory userFactory = null;

	/**
	 * Whether or not we've created a userFactory.
	 */
	private boolean hasCreatedUserFactory = false;

	public void init(FilterConfig config) throws ServletException {
		try {
			CmClient cmClient = InternalApplicationUtil.getCmClient(config
					.getServletContext());

			cmServer = cmClient.getPolicyCMServer();

			// Only with createUserFactory set to true does the filter own a factory; otherwise
			// getUserFactory takes the shared instance on first use.
			if (isUserFactoryCreator(config)) {
				userFactory = new UserFactory(new ServletUserFactorySettings(
						config), cmClient);

				hasCreatedUserFactory = true;
			}
		} catch (Exception e) {
			String msg = "Failed to get PolicyCMServer in filter "
					+ config.getFilterName();

			LOG.log(Level.SEVERE, msg, e);

			// Any failure during init becomes UnavailableException, so the container takes the
			// filter out of service.
			throw new UnavailableException(msg);
		}
	}

	public void destroy() {
		cmServer = null;

		// Only a factory created in init is reset; a shared instance taken through getInstance is
		// left alone.
		if (hasCreatedUserFactory) {
			UserFactory.resetInstance(userFactory);
		}

		userFactory = null;
	}

	/**
	 * Subclass hook run after the caller is set; returning false skips the rest of the chain,
	 * leaving the response to whatever the hook wrote.
	 */
	protected boolean doFilter(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		return true;
	}

	public final void doFilter(ServletRequest request,
			ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// preFilter is inside the try, so postFilter clears the caller even when the user lookup
		// or the chain throws.
		try {
			preFilter(httpRequest, httpResponse);

			if (doFilter(httpRequest, httpResponse)) {
				chain.doFilter(httpRequest, httpResponse);
			}
		} finally {
			postFilter(request, response, chain);
		}
	}

	protected void preFilter(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		Object[] result = getUserFactory().getUserAndCallerIfPresent(request,
				response);

		// The second array element holds the caller; a null array or a null element both lead to
		// NOBODY_CALLER.
		Caller caller = (result != null ? (Caller) result[1] : null);

		if (caller == null) {
			caller = Caller.NOBODY_CALLER;
		}

		cmServer.setCurrentCaller(caller);
	}

	protected void postFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) {
		cmServer.setCurrentCaller(null);
	}

	/**
	 * Get the user factory.
	 */
	protected UserFactory getUserFactory() throws ServletException {
		// Once taken, the shared instance is cached in the field for later requests.
		if (userFactory == null) {
			userFactory = UserFactory.getInstance();
		}

		return userFactory;
	}

	/**
	 * True if the init parameter 'createUserFactory' is set to true.
	 */
	protected boolean isUserFactoryCreator(FilterConfig config) {
		// A missing parameter gives false; the value is compared ignoring case, so TRUE also
		// counts.
		return Boolean.valueOf(config.getInitParameter("createUserFactory"));
	}
}
