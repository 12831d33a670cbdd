/*
 * Static helpers that build and check X-Auth-Token values of the form principal id string, "::",
 * session key. The header and string overloads all end in the string version, which splits the
 * token, rebuilds a Caller and asks the UserServer whether that caller is logged in.
 */
package com.dorvavia.data.service;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

@PublicApi
public class AuthenticationUtil {
    private AuthenticationUtil() {
    }

    public static String getAuthToken(Caller caller) {
        return caller.getUserId().getPrincipalIdString() + "::" + caller.getSessionKey();
    }

    public static Caller getLoggedInCaller(UserServer userServer,
                                     HttpHeaders httpHeaders, MediaType responseType)
            throws ErrorResponseException {
        return getLoggedInCaller(userServer,httpHeaders,responseType,false);
    }

    public static Caller getLoggedInCaller(UserServer userServer,
            HttpHeaders httpHeaders, MediaType responseType,boolean anonymousAccess)
            throws ErrorResponseException {

        // Only the first value of a repeated header is used; an absent header gives null, handled
        // below as no token.
        List<String> list = httpHeaders.getRequestHeader("X-Auth-Token");
        String authToken = list == null ? null : list.get(0);

        return getLoggedInCaller(userServer, authToken, responseType, anonymousAccess);
    }

    public static Caller getLoggedInCaller(UserServer userServer,
            String authToken, MediaType responseType, boolean anonymousAccess) throws ErrorResponseException {


        // With no token, anonymous access yields the shared NOBODY_CALLER instead of an error.
        if (authToken == null) {
            if (anonymousAccess) {
                return Caller.NOBODY_CALLER;
            }
            throw new ErrorResponseException(responseType, "No authentication token.",  40100, 401);
        }

        // split drops trailing empty strings, so 42:: yields one part and 42::a::b yields three;
        // both are rejected below.
        String[] split = authToken.split("::");

        if (split.length != 2) {
            throw new ErrorResponseException(responseType, "Malformed authentication token.",  40100, 401);
        }

        UserId userId = null;

        try {
            userId = new UserId(split[0]);
        } catch (IllegalArgumentException e) {
            throw new ErrorResponseException(responseType, "Malformed authentication token.",  40100, 401);
        }

        // A well-formed token is not yet proof of login; the server check below decides.
        Caller caller = new Caller(userId, split[1]);

        if (!caller.isLoggedIn(userServer)) {
            throw new ErrorResponseException(responseType, "Token not authenticated.",  40100, 401);
        }

        return caller;
    }
}
