package com.dorvavia.user.server.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.jsp.UserFactory;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link Filter} that handles access to secure resources (typically JSPs) based
 * on an abstract {@link #checkAccess} method.
 *
 * The access policy is enforced by {@link #checkAccess}, to be implemented by
 * subclasses.
 *
 * If the access is granted, the filter allows the request to continue, and
 * sets Cache-Control to "private" unless it has already been set.
 *
 *
 * Init parameters:
 * ErrorResponse - HTTP status code to report if the
 *    request is not granted. Default is 403 (Forbidden). Refer to
 *    {@link HttpServletResponse} for available response codes.
 * RedirectURL - URL to redirect to if the request is not
 *    granted. Refer to {@link HttpServletResponse#sendRedirect} for details.
 *    Only one of ErrorResponse and RedirectURL can be set
 *
 *
 */
@PublicApi
public abstract class GenericAccessFilter implements Filter {
    private static final String CLASS = GenericAccessFilter.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Class that will help us get users and callers from the Dorvavia system
     */
    private UserFactory userFactory;

    /**
     * Response to send when denying access, as specified by the
     * ErrorResponse init parameter.
     *
     * @see HttpServletResponse
     */
    protected int errorResponse;

    /**
     * Redirect URL to use when denying access, as specified by
     * the RedirectURL init parameter.
     */
    protected String redirectURL;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.errorResponse = HttpServletResponse.SC_FORBIDDEN;

        String errorResponse =
            filterConfig.getInitParameter("ErrorResponse");

        if (errorResponse != null) {
            try {
                this.errorResponse = Integer.parseInt(errorResponse);
            } catch (NumberFormatException e) {
                throw new ServletException("'ErrorResponse' must be an integer");
            }
        }

        redirectURL = filterConfig.getInitParameter("RedirectURL");

        if (redirectURL != null && errorResponse != null) {
            throw new ServletException("Only one of 'RedirectURL' and 'ErrorResponse' can be set.");
        }

        if (redirectURL != null) {
            logger.config(filterConfig.getFilterName() + " filter: RedirectURL=" + redirectURL);
        } else {
            logger.config(filterConfig.getFilterName() + " filter: ErrorResponse=" + this.errorResponse);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        if (checkAccess(httpRequest, httpResponse)) {
            if (!httpResponse.isCommitted()&&!httpResponse.containsHeader("Cache-Control")) {
                // If the access check didn't set a specific Cache-Control
                // then set it to private so that caches will expire data
                // quickly
                httpResponse.setHeader("Cache-Control", "private");
            }

            chain.doFilter(request, response);
        } else {
            if(!httpResponse.isCommitted()) { // we can only redirect if response is not already committed
                redirectAccessDenied(httpRequest, httpResponse);
            }
        }
    }

    /**
     *
     * @param httpRequest HttpServletRequest for the request that was denied
     * access
     * @param httpResponse HttpServletResponse for the request that was denied
     * access
     *
     * @throws IOException
     * @see HttpServletResponse#sendError
     */
    protected void redirectAccessDenied(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IOException {
        String redirectURL = getRedirectURL();

        if (redirectURL == null) {
            logger.fine("Access not granted, send error " + errorResponse);
            httpResponse.sendError(errorResponse);
        } else {
            logger.fine("Access not granted, redirect to " + redirectURL);
            httpResponse.sendRedirect(httpResponse.encodeRedirectURL(redirectURL));
        }

    }

    public void destroy() {
        userFactory = null;
        errorResponse = 0;
        redirectURL = null;
    }

    /**
     * Makes an assessment of whether or not to grant access to the resource.
     *
     * @param httpRequest HttpServletRequest for the current request
     * @param httpResponse HttpServletResponse for the current request.
     * For example, a cookie might be added in here.
     *
     * @return true if access to the resource should be granted, false
     * otherwise. Return false will cause doFilter to render the result
     * specified in errorResponse or redirectURL.
     *
     * @throws ServletException if an error occurred in the checkAccess method
     *
     * @see #errorResponse
     * @see #redirectURL
     */
    public abstract boolean checkAccess(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws ServletException;

    /**
     * Returns the Caller for the request, as provided by the UserFactory.
     *
     * Caching of User and Caller is handled by the UserFactory used for
     * this request.
     *
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @return Caller object for the invocation
     */
    public Caller getCaller(HttpServletRequest request,
            HttpServletResponse response) throws ServletException {
        // Collect everything in the user factory method for cookie handling
        return (Caller)getUserAndCaller(request, response)[1];
    }

    /**
     * Returns the User and Caller for the request, as provided by the
     * UserFactory.
     *
     * Caching of User and Caller is handled by the UserFactory used for
     * this request.
     *
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @return array with a User and a Caller object
     * @throws ServletException
     */
    public Object[] getUserAndCaller(HttpServletRequest request,
            HttpServletResponse response) throws ServletException {
        return getUserFactory().getUserAndCaller(request, response);
    }

    /**
     * Returns the User and Caller for the request if present,
     * as provided by the UserFactory.
     *
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @return array with a User and a Caller object
     * @throws ServletException
     */
    public Object[] getUserAndCallerIfPresent(HttpServletRequest request,
        HttpServletResponse response) throws ServletException {
        return getUserFactory().getUserAndCallerIfPresent(request, response);
    }

    /**
     * @return the UserFactory, a shortcut for getting the UserServer
     */
    public UserFactory getUserFactory() throws ServletException {
        if (userFactory == null) {
            userFactory = UserFactory.getInstance();
        }

        return userFactory;
    }

    /**
     * @return the UserServer from the UserFactory
     *
     * @throws ServletException
     */
    public UserServer getUserServer() throws ServletException {
        return getUserFactory().getUserServer();
    }

    /**
     * @return the requested resource, with <code>servletPath/pathInfo</code> in
     * the URL.
     */
    public static String getRequestedPath(HttpServletRequest httpRequest) {
        // Both servletPath and pathInfo can be null
        StringBuffer buf = new StringBuffer();

        String servletPath = httpRequest.getServletPath();

        if(servletPath != null){
            buf.append(servletPath);
        }

        String pathInfo = httpRequest.getPathInfo();

        if(pathInfo != null)
            buf.append(pathInfo);

        return new String(buf);
    }

    public String getRedirectURL() {
      return redirectURL;
    }
}
