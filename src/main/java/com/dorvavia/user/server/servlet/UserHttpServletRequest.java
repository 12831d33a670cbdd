package com.dorvavia.user.server.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.jsp.UserFactory;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Implementation of a HttpServletRequest wrapper that supports a limited
 * session, using the user service instead of a HTTP servlet container.
 */

@PublicApi
public class UserHttpServletRequest extends HttpServletRequestWrapper {

    protected User user;
    protected Caller caller;

    protected UserFactory userFactory;

    protected UserHttpSession userSession;

    protected String filterName;

    protected int backendType;

    /**
     * Creates the request wrapper.
     *
     * @param request the HttpServletRequest request to be wrapped
     * @param user the User the request belongs to
     * @param caller the Caller the request belongs to
     * @param userFactory the UserFactory used for this request
     * @param filterName the name of the filter that instantiates this object
     * @param backendType the storage type of the session
     */

    public UserHttpServletRequest(HttpServletRequest request,
                                  User user,
                                  Caller caller,
                                  UserFactory userFactory,
                                  String filterName,
                                  int backendType) {
        super(request);

        this.user = user;
        this.caller = caller;
        this.userFactory = userFactory;
        this.filterName = filterName;
        this.backendType = backendType;
    }

    public UserFactory getUserFactory() {
        return userFactory;
    }

    public String getAuthType() {
        return "FORM";
    }

    public String getRemoteUser() {
        try {
            return user.getLoginName();
        } catch (RemoteException e) {
            return null;
        }
    }

    public boolean isUserInRole(String role) {
        // Not used
        return false;
    }

    public Principal getUserPrincipal() {
        Principal userPrincipal = null;
        if(this.getRemoteUser() != null) {
            userPrincipal = new Principal() {
                @Override
                public boolean equals(Object another) {
                    boolean eq = false;
                    if(another != null && (another instanceof Principal)) {
                        String ps = ((Principal)another).toString();
                        eq = (ps != null) && ps.equals(this.toString());
                    }
                    return eq;
                }

                @Override
                public String getName() {
                    return UserHttpServletRequest.this.getRemoteUser();
                }

                @Override
                public int hashCode() {
                    String s = this.toString();
                    return (s != null) ? s.hashCode() : super.hashCode();
                }

                @Override
                public String toString() {
                    try {
                        return UserHttpServletRequest.this.user.getUserId().getPrincipalIdString();
                    } catch (RemoteException e) {
                        return null;
                    }
                }
            };
        }
        return userPrincipal;
    }

    public String getRequestedSessionId() {
        return caller.getSessionKey();
    }

    public HttpSession getSession(boolean create) {
        if (create && userSession == null) {
            HttpSession containerSession = null;
            if (backendType == UserHttpSession.STORAGE_WEB_CONTAINER) {
                containerSession = super.getSession(create);
            }
            userSession =
                    new UserHttpSession(this, user, caller, containerSession,
                                        filterName, backendType);
        }
        return userSession;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public boolean isRequestedSessionIdValid() {
        return true;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return true;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    /**
     * @return the User for this request
     */
    public User getUser() {
        return user;
    }

    /**
     * @return the Caller for this request
     */
    public Caller getCaller() {
        return caller;
    }

}
