/*
 * Logs in by asking the UserFactory for the user and caller tied to the request; when a caller
 * comes back, it becomes the CM server's current caller. Logout, the challenge header and destroy
 * do nothing.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.jsp.UserFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticatorFromCookie implements Authenticator {

    private final UserFactory userFactory;
    private final PolicyCMServer cmServer;

    public AuthenticatorFromCookie(UserFactory userFactory, PolicyCMServer cmServer) {
        this.userFactory = userFactory;
        this.cmServer = cmServer;
    }

    @Override
    public boolean login(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        Object[] loggedInUserAndCaller = userFactory.getLoggedInUserAndCaller(request, response, null);

        // Index 1 of the returned array holds the caller. A null array or a null caller means the
        // login failed, and no challenge header is set here.
        if (loggedInUserAndCaller != null && loggedInUserAndCaller[1] != null) {
            cmServer.setCurrentCaller((Caller) loggedInUserAndCaller[1]);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void logout() {
    }

    @Override
    public void setAuthorizationChallengeHeader(HttpServletResponse response) {
    }

    @Override
    public void destroy() {
    }
}
