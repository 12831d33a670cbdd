package com.dorvavia.user.server.servlet;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientBase;
import com.dorvavia.cm.client.CmClientImplBase;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.jsp.UserFactory;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides single sign-on integration with external systems. Looks up the remote user's
 * login name from the request, creates a new Dorvavia session (if needed) and
 * logs in the remote user.<p>
 *
 * By default the remote user login name is fetched using HttpServletRequest#getRemoteUser;
 * if the init parameter RemoteUserHeaderName is set its value will be used as the name of the
 * header that the remote user is to be fetched from.<p>
 *
 */
@PublicApi
public class SingleSignOnFilter extends GenericAccessFilter {
    protected static final String CLASS = SingleSignOnFilter.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    protected String remoteUserHeaderName;

    protected PolicyCMServer cmServer;

    protected Caller loginCaller;

    private CmClient cmClient;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);

        remoteUserHeaderName = filterConfig.getInitParameter("RemoteUserHeaderName");
        cmClient = initializeCmClient(filterConfig.getServletContext());
        cmServer = initializePolicyCMServer(filterConfig.getServletContext());
        loginCaller = new Caller(new UserId("98"), null, null);
    }

    protected PolicyCMServer initializePolicyCMServer(ServletContext servletContext) throws ServletException {
        try {
            return InternalApplicationUtil.getCmClient(servletContext).getPolicyCMServer();
        } catch (ApplicationException e) {
            throw new ServletException("Couldn't get CM server", e);
        }
    }

    protected CmClient initializeCmClient(ServletContext servletContext) throws ServletException {
        try {
            return InternalApplicationUtil.getCmClient(servletContext);
        } catch (ApplicationException e) {
            throw new ServletException("Couldn't get CM client", e);
        }
    }

    @Override
    public boolean checkAccess(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        String remoteUser = getRemoteUser(request, response);

        if (remoteUser == null) {
            logger.logp(Level.FINE, CLASS, "checkAccess", "Access denied since no remote user in request");

            return false;
        }

        try {
            UserServer userServer = getUserServer();

            Object[] result = getUserAndCallerIfPresent(request, response);

            User user = (User) result[0];

            Caller caller = (Caller) result[1];

            boolean isLoggedIn = false;

            boolean debug = logger.isLoggable(Level.FINE);

            if (user != null && remoteUser.equalsIgnoreCase(user.getLoginName())) {
                if (debug) {
                    logger.logp(Level.FINEST, CLASS, "checkAccess", "Remote user and the cookie user match");
                }

                // If they are the same check if they are logged in.

                isLoggedIn = caller.isLoggedIn(userServer);

                if (debug && !isLoggedIn) {
                    logger.logp(Level.FINEST, CLASS, "checkAccess", "Not logged in: " + caller);
                }
            } else {
                if (debug) {
                    logger.logp(Level.FINEST, CLASS, "checkAccess", "Looking up remote user " + remoteUser);
                }

                cmServer.setCurrentCaller(loginCaller);

                // If user are null or they don't match lookup the remote user

                user = userServer.getUserByLoginName(remoteUser);

                getUserFactory().addUserIdCookie(request, response, user.getUserId());

                request.setAttribute(UserFactory.USER_ATTRIBUTE, user);
            }

            if (isLoggedIn) {
                return true;
            }

            if (debug) {
                logger.logp(Level.FINE, CLASS, "checkAccess", "Logging in user " + remoteUser);
            }

            // Finally if we don't have a logged in user try to log in again

            // This is a serious hack to be able to specify that we really want to
            // do an insecure login against the CmClientImpl
            // Instead a new functionality must be added to the UserService, and the
            // CmClient, allowing us to log in without any password checks.

            if (!(cmClient instanceof CmClientBase)) {
                logger.logp(Level.FINE, CLASS, "checkAccess", "Cm client is not an instance of CmClientBase, access denied!");

                return false;
            }

            CmClientBase cmClientImpl = (CmClientBase)cmClient;

            if (!(cmClient.getServiceControl() instanceof CmClientImplBase)) {
                logger.logp(Level.FINE, CLASS, "checkAccess", "Cm client impl is not an instance of CmClientImplBase, access denied!");

                return false;
            }

            CmClientImplBase impl = (CmClientImplBase)cmClientImpl.getServiceControl();

            caller = impl.getUserService().insecureLogin(user.getLoginName());

            getUserFactory().addSessionKeyCookie(request, response, caller.getSessionKey());

            request.setAttribute(UserFactory.CALLER_ATTRIBUTE, caller);

            login(request, response);

            return true;
        } catch (FinderException e) {
            logger.warning("SSO login failed, no such user " + remoteUser);
            logger.logp(Level.FINE, CLASS, "checkAccess", "Access denied because of exception", e);

            return false;
        } catch (PermissionDeniedException e) {
            logger.warning("SSO login not allowed for user " + remoteUser + " due to a PermissionDeniedException");
            logger.logp(Level.FINE, CLASS, "checkAccess", "Access denied because of exception", e);

            return false;
        } catch (AuthenticationFailureException e) {
            logger.warning("SSO login not allowed for user " + remoteUser + " due to a AuthenticationFailureException");
            logger.logp(Level.FINE, CLASS, "checkAccess", "Access denied because of exception", e);

            return false;
        } catch (RemoteException e) {
            throw new ServletException(e);
        }
    }

    protected String getRemoteUser(HttpServletRequest request, HttpServletResponse response) {
        String remoteUser = null;

        if (remoteUserHeaderName != null) {
            remoteUser = request.getHeader(remoteUserHeaderName);
        } else {
            remoteUser = request.getRemoteUser();
        }

        return remoteUser;
    }

    protected void login(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    }

}
