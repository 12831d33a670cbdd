package com.dorvavia.user.server.servlet;

import com.dorvavia.cm.app.util.AjaxServletUtil;
import com.dorvavia.cm.app.util.impl.ResourceBundleUtil;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.lang.CurrentTimeProvider;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.pear.Application;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.jsp.ServletUserFactorySettings;
import com.dorvavia.user.server.jsp.UserFactory;
import com.dorvavia.user.server.servlet.impl.SessionTimeoutManager;

import java.io.IOException;
import java.util.logging.Level;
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
 * A Java Servlet Filter that wraps HTTP requests with user information,
 * performing authentication if needed and storing the User instance
 * on the current request.
 *
 * If the user is not logged in, the user factory is given the loginUri
 * to send the user to.
 *
 * The following filter parameters are allowed:
 *
 * <pre>
 * loginUri      - The URI of the login controller, e.g. <code>/my-controller/login.html</code>
 * backendType   - Can be USER_PERSISTENT or WEB_CONTAINER.
 * anonymousAccess - Enable anonymous access without a forced login
 * ignoreMaxInactiveIntervalRestrictions (optional) - If true, the normal restriction on
 * the maxInactiveInterval will be ignored.
 * </pre>
 *
 * Note: As a servlet filter, whenever the <code>FilterChain</code> is interrupted,
 * the <code>return</code> statement should be used and never the <code>throw</code>
 * statement.
 *
 */
@PublicApi
public class UserSessionFilter implements Filter
{
    protected static final String CLASS = UserSessionFilter.class.getName();
    public static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Stays null when ApplicationFactory has no application; see init.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    protected Application localApplication;

    protected UserFactory localUserFactory;

    protected boolean anonymousAccess;
    protected int backendType;
    protected String filterName;
    protected String loginUri;
    private String ajaxPath;
    private SessionTimeoutManager sessionTimeoutManager;
    private CmClient _cmClient;

    /**
     * Cleans up.
     */
    public void destroy()
    {
    	// Nothing to do.
    }


    /**
     * Resolves the user and caller of the request, logging in or
     * looking up the user if needed, and passes a wrapped request
     * on to the chain.
     *
     * The attributes <code>USER_ATTRIBUTE</code> and
     * <code>CALLER_ATTRIBUTE</code> are set when the user
     * authenticates.
     *
     * If the user is not authenticated and anonymous access is disabled,
     * the chain is not continued. Ajax requests get a "no longer logged in"
     * response instead of a redirect.
     */
    public void doFilter(ServletRequest _req, ServletResponse _res, FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest) _req;
        HttpServletResponse res = (HttpServletResponse) _res;
        if (logger.isLoggable(Level.FINER)) {
            String query;
            String pathInfo;
            String requestPath;

            query = req.getQueryString();
            pathInfo = (req.getPathInfo() != null ) ? ("/" + req.getPathInfo()) : "";
            requestPath = req.getContextPath() + req.getServletPath() + pathInfo +
                ((query != null) ? ("?" + query) : "");
            logger.entering(CLASS, "doFilter", requestPath);
        }

        // Set on the wrapped request once this filter has run. A request seen again goes straight
        // to the chain without a new lookup or timeout check.
        boolean doneUserFilter = req.getAttribute("_doneUserFilter") != null;
        try {
            if (!doneUserFilter) {
                boolean allOK =false;
                Object[] result = null;
                User user = (User) req.getAttribute(UserFactory.USER_ATTRIBUTE);
                Caller caller = (Caller) req.getAttribute(UserFactory.CALLER_ATTRIBUTE);

                // Existing user and caller from request attributes are rechecked. If the check
                // fails, they are resolved again through the factory with loginUri as the login
                // target.
                if (user != null && caller != null && !anonymousAccess) {
                    if (!user.isLoggedIn(caller, 0L)) {
                        result = localUserFactory.getLoggedInUser(req, res, false, this.loginUri);
                    } else {
                        allOK = true;
                    }
                    if (logger.isLoggable(Level.FINER)) {
                        logger.logp(Level.FINER, CLASS, "doFilter", "isLoggedIn: " + result);
                    }
                } else if (anonymousAccess) {
                    if (user == null || caller == null) {
                        result = localUserFactory.getUser(req, res);
                   }
                } else {
                    //We DON'T want to redirect ajax calls. That would break client side Ajax handling
                    boolean doNotRedirectItIsAnAjaxRequest = req.getServletPath().startsWith(ajaxPath);

                    result = localUserFactory.getLoggedInUser(req,res, false,
                    		doNotRedirectItIsAnAjaxRequest ? null : loginUri);

                    // Stops the chain with a plain response instead of throwing, as the class note
                    // requires for filters. Without a CM client there is no bundle, and the message
                    // key is sent as the text.
                    if (result==null && doNotRedirectItIsAnAjaxRequest ){
                    	AjaxServletUtil.respondWithNoLongerLoggedIn((HttpServletResponse) _res, _cmClient == null ? null : new ResourceBundleUtil().
                    			getDefaultResourceBundle(_cmClient.getPolicyCMServer()));
                    	return;
                    }
                }

                // Result layout is [0] User, [1] session key, [2] secure session key. A fresh
                // Caller is built from these and both attributes are replaced.
                if (result != null) {
                    String sessionKey = (String) result[1];
                    String secureSessionKey = (String) result[2];
                    user = (User) result[0];
                    caller = new Caller(user.getUserId(), sessionKey, secureSessionKey);
                    req.setAttribute(UserFactory.USER_ATTRIBUTE, user);
                    req.setAttribute(UserFactory.CALLER_ATTRIBUTE, caller);
                    allOK = true;
                }

                // Without a resolved user and without anonymous access, the chain is not
                // continued. The response is left to whatever the factory wrote.
                if (allOK || anonymousAccess) {
                    HttpServletRequest rawReq = req;
                    req = new UserHttpServletRequest(req, user, caller, localUserFactory,
                        filterName, backendType);
                    // Gets the raw request so an absent session can be detected without creating
                    // one, and the wrapper to reach the UserHttpSession.
                    sessionTimeoutManager.invalidateOnTimeout(req, rawReq);
                    req.setAttribute("_doneUserFilter", Boolean.TRUE);
                } else {
                    return;
                }
            }
            chain.doFilter(req, res);
        } finally {
            logger.exiting(CLASS, "doFilter");
        }
    }


    /**
     * Loads filter initialization parameters.
     */
    public void init(FilterConfig filterConfig)
    throws ServletException
    {
		// Missing application is tolerated; localApplication then stays null.
		try{
                	localApplication = ApplicationFactory.getApplication();
		}catch(IllegalStateException e){
                        // No application available.
		}

        try {
        	// If no CM client is available, the shared UserFactory instance is used instead of one
        	// built from this filter's settings.
        	_cmClient = InternalApplicationUtil.getCmClient(filterConfig.getServletContext());
            localUserFactory = new UserFactory(new ServletUserFactorySettings(filterConfig), _cmClient);

        } catch (ApplicationException e) {
            localUserFactory = UserFactory.getInstance();
        }

        // Defaults to false when the parameter is absent.
        boolean ignoreMaxInactiveIntervalRestrictions = StringUtil.toBool(
        		filterConfig.getInitParameter("ignoreMaxInactiveIntervalRestrictions"), false);
        sessionTimeoutManager = new SessionTimeoutManager(new CurrentTimeProvider(), ignoreMaxInactiveIntervalRestrictions);

        filterName = filterConfig.getFilterName();
        loginUri = filterConfig.getInitParameter("loginUri");
        // Only "true", in any case, enables anonymous access. A missing or other value means login
        // is enforced.
        anonymousAccess = "true".equalsIgnoreCase(filterConfig.getInitParameter("anonymousAccess"));

        // Trimmed and matched ignoring case. An unknown value fails filter init rather than
        // silently falling back to WEB_CONTAINER.
        String backendTypeStr = filterConfig.getInitParameter("backendType");
        // 0 = WEB_CONTAINER, 1 = USER_PERSISTENT
        backendType = 0;
        if (backendTypeStr != null) {
            backendTypeStr = backendTypeStr.trim();
            if ("WEB_CONTAINER".equalsIgnoreCase(backendTypeStr)) {
                backendType = 0;
            } else if ("USER_PERSISTENT".equalsIgnoreCase(backendTypeStr)) {
                backendType = 1;
            } else {
                throw new ServletException("Unknown 'backendType': " + backendTypeStr);
            }
        }

        ajaxPath = AjaxServletUtil.getAjaxPath( filterConfig.getServletContext());
	}
}
