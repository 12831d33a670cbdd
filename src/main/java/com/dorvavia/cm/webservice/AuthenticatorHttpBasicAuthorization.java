/*
 * Authenticates a request from its Basic Authorization header. The credentials are Base64-decoded
 * and split into a login name and a password. They are checked by logging the user in through the
 * UserServer, and the resulting caller is set as the CM server's current caller. A missing header
 * or a failed login sends the WWW-Authenticate challenge. Logout reverses this by logging out the
 * current caller and clearing it from the CM server.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.Base64;

import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes on the task of handling authentication over basic http authorization.
 *
 */
public class AuthenticatorHttpBasicAuthorization implements Authenticator {
    protected final static Logger LOG = LogUtil.getLog();

    final static String AUTHENTICATE_CHALLENGE_HEADER = "WWW-Authenticate";
    final static String DEFAULT_REALM = "Dorvavia";
    UserServer _userServer;
    PolicyCMServer _cmServer;

    public AuthenticatorHttpBasicAuthorization(PolicyCMServer cmServer, UserServer userServer) {
        _cmServer = cmServer;
        _userServer = userServer;
    }

    public boolean login(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        String authBase64 = request.getHeader("Authorization");

        boolean loggedIn = false;

        if (authBase64 != null) {

            // The first six characters, the scheme and its space, are skipped without being
            // checked, and the rest is decoded as ASCII.
            String auth =
                new String(Base64.decode(authBase64.substring("Basic ".length())),
                           "ASCII");

            int cutoff = auth.indexOf(":");

            // A missing colon (-1) or an empty login name (colon at 0) throws, so no challenge
            // header is set. For "bob:pw:x" the cut is at 3, giving "bob" and "pw:x".
            if (cutoff < 1) {
                throw new IllegalArgumentException(
                    "Malformed authorization header");
            }

            String username = auth.substring(0, cutoff);
            String password = auth.substring(cutoff + 1, auth.length());

            try {
                User user = _userServer.getUserByLoginName(username);
                Caller caller = user.login(password, null);
                _cmServer.setCurrentCaller(caller);
                loggedIn = true;
            } catch (AuthenticationFailureException e) {
                LOG.fine("Authentication failed for user '" + username +
                         "': " + e.getMessage());
            } catch (FinderException e) {
                LOG.fine("User'" + username +
                         "' not found : " + e.getMessage());
            }
        }

        if (!loggedIn) {
            setAuthorizationChallengeHeader(response);
        }

        return loggedIn;
    }

    public void logout() {
        // Nothing happens when no caller is set.
        Caller caller = _cmServer.getCurrentCaller();
        if (caller != null) {
            try {
                User user = _userServer.getUserByUserId(caller.getUserId());
                user.logout(caller);
            } catch (PermissionDeniedException e) {
                LOG.warning("Couldn't log out user " + caller.getUserId() +
                            ": " + e.getMessage());
            } catch(CreateException e) {
                LOG.warning("Couldn't find user " + caller.getUserId() +
                            ": " + e.getMessage());
            } catch(RemoteException e) {
                LOG.warning("Error contacting user server: " + e.getMessage());
            }
            // Runs after any of the logged failures too, so the caller is cleared even when the
            // user server logout fails.
            _cmServer.setCurrentCaller(null);
        }
    }

    public void setAuthorizationChallengeHeader(HttpServletResponse response) {
        // Sends the header value: Basic realm="Dorvavia".
        response.setHeader(AUTHENTICATE_CHALLENGE_HEADER,
                           "Basic realm=\"" + DEFAULT_REALM + "\"");
    }

    @Override
    public void destroy() {
    }
}
