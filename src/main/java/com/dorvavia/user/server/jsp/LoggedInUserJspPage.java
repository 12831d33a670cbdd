package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A jsp page implementing this class will fill the variable
 * <code>user</code> with a logged in user (if there is one).  Also,
 * it will fill the <code>userFactory</code> and the
 * <code>caller</code> variables.
 *
 * <pre>
 *
 * &lt;%@ page extends="com.dorvavia.user.server.UserJspPage" %&gt;
 *
 * Your Name : &lt;%= user.getGlobalAttribute("firstname")&gt; &lt;%= user.getGlobalAttribute("surname"&gt; &lt;br&gt;
 * Principalid: &lt;%= user.getUserId().getPrincipalId() &lt;br&gt;
 *
 * </pre>
 *
 * This class is crucially different from other
 * ThreadSafeLoggedInUserJspPage since it is synchronized by a
 * SingleThreadModel (which makes this perform suboptimally).
 *
 * NOTE that this class should be renamed
 * ThreadUnsafeLoggedInUserJspPage to better reveal its true nature.
 */
@PublicApi
@SuppressWarnings("deprecation")
public abstract class LoggedInUserJspPage
extends ThreadSafeLoggedInUserJspPage
implements SingleThreadModel
{
    /** Initialized via the localService. A UserFactory interface to
     * the user server is always available from this field.
     */
    public UserFactory userFactory;

    /** Initialized via the localService. A logged in User interface
     * is available via this variable for a logged in user, otherwise
     * null is expected.
     */
    public User user;

    /** Instance of a Caller for the current request/response
     * combination. */
    public Caller caller;

    public boolean localService(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        if (super.localService(req, resp)) {

            userFactory = getUserFactory();
            user = getUser();
            caller = getCaller();

            return true;
        }
        else {
            return false;
        }
    }
}
