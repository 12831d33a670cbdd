/*
 * Admits only users found by the secure login lookup, called with true. The result carries the
 * User, a session key and a secure session key, and a Caller is built from all three for each
 * request. A null result returns false, so _jspService is skipped.
 */
package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public abstract class ThreadSafeSecureLoggedInUserJspPage extends ThreadSafeUserJspPage {
    public boolean localService(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        Object[] result = localUserFactory.getLoggedInUser(req, resp, true);

        if (result != null) {
            User user = (User)result[0];
            localUser.set(user);

            String sessionKey = (String)result[1];
            String secureSessionKey = (String)result[2];

            localCaller.set(new Caller(user.getUserId(), sessionKey, secureSessionKey));

            return true;
        } else {
            return false;
        }
    }
}
