package com.dorvavia.user.server.servlet;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.jsp.UserFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP servlet for user authentication.
 *
 * The servlet will authenticate a user-id / password.
 * The following parameters are used:
 *
 * <pre>
 * invalidate       - logout the current user
 * j_username       - user-id
 * j_password       - password
 * j_uri            - return-path, or login-success-path
 * authErrorUri     - login-error-return-path
 * authErrorCode    - the HTTP response code to send on failure, e.g. <code>401</code> for unauthenticated,
 *                    or <code>403</code>
 * loggedInUri      - default page to redirect to after login
 * encoding         - request character set encoding, e.g. <code>iso-8859-1</code>
 * </pre>
 *
 * The parameter <code>invalidate</code> will log out the user, if set to a truthy value. The j_xxx
 * parameters are only interpreted if <code>invalidate</code> is false.
 *
 * If the authentication is successful, and a j_uri parameter exists that is
 * a relative path or points to the requested host, a redirect will be sent
 * to point to that location.  If j_uri is missing or points elsewhere,
 * but the loggedInUri parameter is set, there will be a redirect sent
 * to that page instead.
 *
 * If the authentication fails, and authErrorUri is set, the servlet
 * will send a HTTP redirect to that address, with the added parameters
 * <code>returnPath</code> set to the original j_uri and <code>accessMessage</code>.
 *
 * If authErrorCode is set, and authErrorUri is not set, and authentication
 * fails, the servlet will send that HTTP response code.
 */
@PublicApi
public class UserLoginServlet extends GenericServlet
{	
	/**
	 * Logger name and source class used in logp calls, so records show this servlet as their
	 * source.
	 */
	protected static final String CLASS = UserLoginServlet.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	private String authErrorUri;
	private int authErrorCode;
	private String loggedInUri;
	private String encoding;
	private PolicyCMServer cmServer;

	/**
	 * Shared factory from UserFactory.getInstance(); performs the actual login and logout against
	 * the request and response.
	 */
	protected UserFactory localUserFactory;	
	protected Caller loginCaller;

	/**
	 * Loads the Servlet settings
	 */
	@Override
	public void init() throws ServletException
	{
		// Load parameters
		authErrorUri = getServletConfig().getInitParameter("authErrorUri");
		loggedInUri = getServletConfig().getInitParameter("loggedInUri");
		encoding = getServletConfig().getInitParameter("encoding");

		// authErrorCode stays 0 when unset. That is harmless because service only sends it when
		// authErrorUri is null, and the check below then requires the code to be set.
		String authErrorCodeString = getServletConfig().getInitParameter("authErrorCode");
		if (authErrorCodeString != null) {
			try {
				authErrorCode = Integer.parseInt(authErrorCodeString);
			} catch (NumberFormatException nfe) {
				throw new ServletException("'authErrorCode' must be an integer");
			}
		}

		// At least one failure target is required. If both are set, authErrorUri wins and the code
		// is never sent.
		if (authErrorUri == null && authErrorCodeString == null) {
			throw new ServletException("Must set 'authErrorUri' or 'authErrorCode'");
		}

		// try to grab a cmserver if possible (if not, well, throw an exception)
		try {
			// A missing CM client fails init, so service can rely on cmServer being non-null.
			this.cmServer =
				InternalApplicationUtil.getCmClient(getServletConfig().getServletContext()).
				getPolicyCMServer();
		} catch (ApplicationException e) {
			throw new ServletException("Couldn't get CM server", e);
		}

		localUserFactory = UserFactory.getInstance();

		// Caller set on the CM server while logging in
		loginCaller = new Caller(new UserId("98"), null, null);

	}


	/**
	 * Logs in the user based on settings in the request, or logs
	 * out the user if the <code>invalidate</code> flag is set.
	 * Redirects to the (j_uri | authErrorUri | loggedInUri). See
	 * class details.
	 */
	public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException
	{
		HttpServletRequest httpReq;
		HttpServletResponse httpRes;
		String username;
		String password;
		String referer;
		Level level;

		httpReq = (HttpServletRequest) req;
		httpRes = (HttpServletResponse) res;
		// make sure every response, including error pages, is cache free.
		httpRes.setHeader("Cache-Control", "no-cache");

		// Must run before any getParameter call, since the servlet container ignores the request
		// encoding once parameters have been parsed.
		if (encoding != null) {
			req.setCharacterEncoding(encoding);
		}

		// Boolean.valueOf accepts only "true" in any case. A missing or other value falls through
		// to login.
		if (Boolean.valueOf(httpReq.getParameter("invalidate")).booleanValue()) {
			logoutService(httpReq, httpRes);
			return;
		}

		username = httpReq.getParameter("j_username");
		password = httpReq.getParameter("j_password");
		referer = httpReq.getParameter("j_uri");
		// Only relative paths or URLs on this server name are followed. Anything else falls back
		// to loggedInUri, which may be null, and then no redirect is sent on success.
		if (referer == null || !isLocalUri(httpReq, referer)) {
			referer = loggedInUri;
		}
		try {
			// Login runs under loginCaller rather than whatever caller the CM server held before.
			cmServer.setCurrentCaller(loginCaller);
			this.localUserFactory.loginUser(httpReq, httpRes, username, password);
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS, "service", "Logged in user " + username);
			}
		} catch (Exception authFail) {
			if(authErrorUri != null) {
				// Keeps an existing query string. For example, "/err?x=1" becomes
				// "/err?x=1&returnPath=%2Fhome" and "/err" becomes "/err?returnPath=%2Fhome".
				if(authErrorUri.indexOf('?') >= 0) {
					referer = authErrorUri + "&returnPath=" + (referer == null ? "" : URLEncoder.encode(referer));
				} else {
					referer = authErrorUri + "?returnPath=" + (referer == null ? "" : URLEncoder.encode(referer));
				}

				if (authFail instanceof ServiceUnavailableServletException){
					// Always uses '&', because returnPath has already started the query.
					referer = referer + "&accessMessage=user.msg.ServiceUnavailable";
				} else{
					referer = referer + "&accessMessage=user.msg.InvalidLoginCredentials";
				}
			} else {
				// Cleared so no redirect is attempted after sendError has produced the response.
				referer = null;
				httpRes.sendError(authErrorCode);
			}

			// Runtime and servlet errors log at WARNING. Service-unavailable and checked login
			// failures log only at FINER.
			if (authFail instanceof RuntimeException || (authFail instanceof ServletException &&
					!(authFail instanceof ServiceUnavailableServletException))) {
				level = Level.WARNING;
			} else {
				level = Level.FINER;
			}

			if (logger.isLoggable(level)) {
				logger.logp(level, CLASS, "service", "Could not log in user " + username,
						authFail);
			}
		}

		if (referer != null) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS, "service", "Redirecting to " + referer);
			}
			httpRes.sendRedirect(httpRes.encodeRedirectURL(referer));
		}
	}

	/**
	 * True for a URI with no scheme and no authority, such as "/a/b", or for http/https with a
	 * host equal to the request's server name, ignoring case and port. Scheme-relative "//host/x"
	 * has an authority and is rejected, and so is unparseable input.
	 */
	private static boolean isLocalUri(HttpServletRequest request, String uri)
	{
		try {
			URI target = new URI(uri);
			String scheme = target.getScheme();
			if (scheme == null) {
				return target.getRawAuthority() == null;
			}
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& target.getHost() != null
				&& target.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private void logoutService(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try {
			this.localUserFactory.logoutUser(request, response);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Logout failed.", e);
			// A failed logout answers 500. A successful logout sends no redirect and no body.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
