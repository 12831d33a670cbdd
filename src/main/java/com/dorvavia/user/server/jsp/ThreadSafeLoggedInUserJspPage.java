/*
 * Admits only logged-in users. localService asks the user factory for the user and caller, stores
 * them in the base page's thread-locals and returns true. When there is no result it returns
 * false, so the base service skips _jspService.
 */
package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public abstract class ThreadSafeLoggedInUserJspPage extends ThreadSafeUserJspPage {
    protected static final String CLASS = ThreadSafeLoggedInUserJspPage.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public boolean localService(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        Object[] userAndCaller = localUserFactory.getLoggedInUserAndCaller(req, resp);

        // Element 0 is cast to User and element 1 to Caller.
        if (userAndCaller != null) {
            User user = (User)userAndCaller[0];
            localUser.set(user);
            Caller caller = (Caller)userAndCaller[1];
            localCaller.set(caller);
            return true;
        } else {
            return false;
        }
    }
}
