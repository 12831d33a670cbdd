package com.dorvavia.cm.webservice;

import com.dorvavia.common.lang.DisposableThreadLocal;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An Authenticator that tries authenticators one by one in the order they are provided.
 *
 */
public class AuthenticatorCombinator implements Authenticator {

    private final List<Authenticator> authenticators;
    /**
     * Records per thread which authenticator succeeded, so logout and the challenge header go to
     * that one.
     */
    private final DisposableThreadLocal<Authenticator> currentAuthenticator =
            new DisposableThreadLocal<Authenticator>();

    public AuthenticatorCombinator(List<Authenticator> authenticators) {
        this.authenticators = authenticators;
    }

    @Override
    public boolean login(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        boolean loginSuccessful = false;
        // The first success wins and later authenticators are not tried; each one that fails may
        // still write to the response, such as a challenge header.
        for (Authenticator authenticator : authenticators) {
            loginSuccessful = authenticator.login(request, response);
            if (loginSuccessful) {
                currentAuthenticator.set(authenticator);
                break;
            }
        }
        return loginSuccessful;
    }

    @Override
    public void logout() {
        // Valid only after a successful login on the same thread.
        currentAuthenticator.get().logout();
    }

    @Override
    public void setAuthorizationChallengeHeader(HttpServletResponse response) {
        Authenticator authenticator = currentAuthenticator.get();
        if (authenticator != null) {
            authenticator.setAuthorizationChallengeHeader(response);
        } else {
            // No authenticator succeeded on this thread, so every one offers its challenge.
            for (Authenticator candidate : authenticators) {
                candidate.setAuthorizationChallengeHeader(response);
            }
        }
    }

    @Override
    public void destroy() {
        // Clear out the Authenticator we put in the ThreadLocal in this class.
        currentAuthenticator.destroy();
    }
}
