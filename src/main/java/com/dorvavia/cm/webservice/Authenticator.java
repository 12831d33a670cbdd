package com.dorvavia.cm.webservice;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An authenticator is something that can query a request for authentication information and
 * informs us whether login was succesful. If it was called before on that request on that
 * thread it may return previous results without querying the request again.
 * 
 *
 */
public interface Authenticator {
    /**
     * Returns true when credentials are accepted; it may write headers to the response when they
     * are not.
     */
    public boolean login(HttpServletRequest request, HttpServletResponse response) throws Exception;
    public void logout();
    public void setAuthorizationChallengeHeader(HttpServletResponse response);
    /**
     * Releases any state the authenticator keeps for the current thread.
     */
    public void destroy();
}
