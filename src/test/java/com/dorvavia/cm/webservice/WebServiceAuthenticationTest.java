/*
 * Tests the HTTP Basic authenticator against mocked PolicyCMServer, UserServer and User, and the
 * combinator that tries several authenticators in order. JUnit 3 builds a new instance for each
 * test method, so the mock fields and their stubbings are fresh in every test. A Basic login
 * decodes the header, looks the user up by login name, calls User.login with the password and sets
 * the returned caller on the CM server. Logout reads that caller back from the server to find the
 * user.
 */
package com.dorvavia.cm.webservice;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

/**
 * The content XML web service's HTTP Basic authentication and the combination with the login cookie.
 */
public class WebServiceAuthenticationTest extends TestCase
{
    private final PolicyCMServer _cmServer = mock(PolicyCMServer.class);
    private final UserServer _userServer = mock(UserServer.class);
    private final User _user = mock(User.class);
    private final HttpServletRequest _request = mock(HttpServletRequest.class);
    private final HttpServletResponse _response = mock(HttpServletResponse.class);

    public void testBasicCredentialsSplitAtTheFirstColonAndTheCallerIsLoggedOutAfterwards() throws Exception
    {
        Caller caller = new Caller(new UserId("98"), "session");
        // The header decodes to bob:a:b. Only the first colon separates name from password, so the
        // login name is bob and the password a:b.
        when(_request.getHeader("Authorization")).thenReturn(basic("bob:a:b"));
        when(_userServer.getUserByLoginName("bob")).thenReturn(_user);
        // The second login argument is stubbed as null, so the authenticator must pass null there.
        // Any other value makes the mock return null instead of the caller.
        when(_user.login("a:b", null)).thenReturn(caller);
        AuthenticatorHttpBasicAuthorization authenticator = new AuthenticatorHttpBasicAuthorization(_cmServer, _userServer);

        assertTrue(authenticator.login(_request, _response));
        verify(_cmServer).setCurrentCaller(caller);
        verify(_response, never()).setHeader("WWW-Authenticate", "Basic realm=\"Dorvavia\"");

        // Logout is stubbed to find the caller on the CM server and the user by the caller's user
        // id. It must end that user's session and then clear the current caller.
        when(_cmServer.getCurrentCaller()).thenReturn(caller);
        when(_userServer.getUserByUserId(caller.getUserId())).thenReturn(_user);
        authenticator.logout();
        verify(_user).logout(caller);
        verify(_cmServer).setCurrentCaller(null);
    }

    public void testAWrongPasswordOrNoCredentialsAsksForBasicCredentials() throws Exception
    {
        when(_userServer.getUserByLoginName("bob")).thenReturn(_user);
        // User.login rejects this password with AuthenticationFailureException, and the
        // authenticator must turn that into a false result rather than let it propagate.
        when(_user.login("wrong", null)).thenThrow(new AuthenticationFailureException("wrong password"));
        AuthenticatorHttpBasicAuthorization authenticator = new AuthenticatorHttpBasicAuthorization(_cmServer, _userServer);

        when(_request.getHeader("Authorization")).thenReturn(basic("bob:wrong"));
        assertFalse(authenticator.login(_request, _response));
        when(_request.getHeader("Authorization")).thenReturn(null);
        // A missing Authorization header also gives false. times(2) counts one challenge header
        // from each of the two failed calls.
        assertFalse(authenticator.login(_request, _response));
        verify(_response, times(2)).setHeader("WWW-Authenticate", "Basic realm=\"Dorvavia\"");

        // A decoded value without any colon has no password part, and the authenticator must
        // reject it with IllegalArgumentException rather than return false.
        when(_request.getHeader("Authorization")).thenReturn(basic("bob"));
        try {
            authenticator.login(_request, _response);
            fail("a header without a colon is malformed");
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testTheFirstAuthenticatorThatLogsInIsTheOneThatLogsOut() throws Exception
    {
        Authenticator cookie = mock(Authenticator.class);
        Authenticator basic = mock(Authenticator.class);
        when(basic.login(_request, _response)).thenReturn(true);
        // Order matters here. The cookie mock is tried first and returns false by Mockito's
        // default, so basic is the authenticator that logs in.
        AuthenticatorCombinator combinator = new AuthenticatorCombinator(Arrays.asList(cookie, basic));

        assertTrue(combinator.login(_request, _response));
        // Only the authenticator that succeeded is logged out, so the combinator must remember
        // between login and logout which one that was.
        combinator.logout();
        verify(basic).logout();
        verify(cookie, never()).logout();
    }

    public void testWhenNoAuthenticatorLogsInTheCombinationStillAsksForCredentials() throws Exception
    {
        Authenticator cookie = mock(Authenticator.class);
        Authenticator basic = mock(Authenticator.class);
        AuthenticatorCombinator combinator = new AuthenticatorCombinator(Arrays.asList(cookie, basic));

        assertFalse(combinator.login(_request, _response));
        // With no successful login, the challenge is delegated to basic. Whether cookie is also
        // asked is not checked.
        combinator.setAuthorizationChallengeHeader(_response);
        verify(basic).setAuthorizationChallengeHeader(_response);
    }

    private static String basic(String credentials) throws Exception
    {
        // Builds the header value from the word Basic, a space and the Base64 of the ASCII bytes
        // of name:password.
        return "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes("ASCII"));
    }
}
