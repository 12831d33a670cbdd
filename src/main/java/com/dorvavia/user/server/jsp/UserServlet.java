/*
 * Serves a line-based text protocol over HTTP. Service first proves the caller by logging in the
 * client account named in the request and logging it straight out. It then dispatches on the
 * method parameter to one of five handlers, each of which reads its own parameters, calls the
 * matching User operation and answers through ok or error. Every reply is a status=OK or
 * status=ERROR line, with OK followed by a result= line. Init must run before service, since it
 * sets the userFactory that every handler uses, and no per-request state is kept in fields.
 */
package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet used to access user functionality by an external system. Each
 * request must carry the login name and password of a client user.
 * 
 * So what this servlet does is to take an HTTP request and provides the
 * functionality of the User class.
 * 
 * @see com.dorvavia.user.server.User
 */
@PublicApi
public class UserServlet implements Servlet {
    protected static final String CLASS = UserServlet.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Both stay null until the container calls init; a service call before that would dereference
     * a null factory.
     */
    protected ServletConfig servletConfig = null;
    protected UserFactory userFactory = null;

    public void init(ServletConfig config) throws ServletException {
        servletConfig = config;
        userFactory = UserFactory.getInstance();
    }

    /**
     * Run the request. The format will be
     * 
     * <pre>
     * client=client_name
     * clientPassword=password
     * method=method_name
     * 
     * &lt;method specific parameters&gt;
     * </pre>
     * 
     * Valid methods are login, logout, getPersistent, setPersistent and
     * isLoggedIn.
     */
    public void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        
        // These casts limit the servlet to HTTP requests; any other request type ends in
        // ClassCastException.
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        String client = getValue(req, "client");
        String clientPassword = getValue(req, "clientPassword");

        boolean accessOk = false;

        // Log in the client
        try {
            // The client session exists only to check the password: the Caller is logged out right
            // away and is not passed to the dispatched method.
            User clientUser = userFactory.getUserByLoginName(client);
            Caller caller = clientUser.login(clientPassword, null);
            accessOk = true;
            clientUser.logout(caller);
        } catch (Exception e) {
            // Any exception from the lookup, the login or the logout lands here, so even a logout
            // failure after a correct password denies access. Each such failure writes two error
            // lines: this one and "access denied" below.
            accessOk = false;
            error(req, resp, "could not login client", e);
        }

        // If the client logged in OK
        if (accessOk) {
            String method = getValue(req, "method");

            // Method names are matched case-sensitively with equals, and an empty string is
            // treated like an absent parameter.
            if (method == null || method.length() == 0) {
                error(req, resp, "missing parameter 'method'");
            } else if (method.equals("login")) {
                serviceLogin(req, resp);
            } else if (method.equals("logout")) {
                serviceLogout(req, resp);
            } else if (method.equals("getPersistent")) {
                serviceGetPersistent(req, resp);
            } else if (method.equals("setPersistent")) {
                serviceSetPersistent(req, resp);
            } else if (method.equals("isLoggedIn")) {
                serviceIsLoggedIn(req, resp);
            } else {
                error(req, resp, "no such method: " + method);
            }
        } else {
            error(req, resp, "access denied");
        }
    }

    protected void error(HttpServletRequest req, HttpServletResponse resp,
            String message) throws ServletException {
        error(req, resp, message, null);
    }

    /**
     * Only the message goes to the client; the exception, when present, goes only to the log at
     * WARNING level. An IOException from getWriter is rethrown as a ServletException.
     */
    protected void error(HttpServletRequest req, HttpServletResponse resp,
            String message, Exception exception) throws ServletException {

        try {
            PrintWriter out = resp.getWriter();

            out.println("status=ERROR " + message);
            if (exception != null) {
                logger.logp(Level.WARNING, CLASS, "error", message, exception);
            } else {
                logger.logp(Level.WARNING, CLASS, "error", message);
            }
        } catch (IOException e) {
            throw new ServletException("io error", e);
        }
    }

    /**
     * Writes two lines, appending result2 after a comma only when result1 is non-null. So
     * ("42","abc") gives result=42,abc, (null,"abc") gives just result=, and the shorter overloads
     * can end with an empty result=.
     */
    protected void ok(HttpServletRequest req, HttpServletResponse resp,
            String result1, String result2) throws ServletException {

        try {
            PrintWriter out = resp.getWriter();

            out.println("status=OK");
            StringBuffer result = new StringBuffer();

            result.append("result=");
            if (result1 != null) {
                result.append(result1);
                if (result2 != null) {
                    result.append(',');
                    result.append(result2);
                }
            }
            out.println(result.toString());
        } catch (IOException e) {
            throw new ServletException("io error", e);
        }
    }

    protected void ok(HttpServletRequest req, HttpServletResponse resp, String result)
            throws ServletException {
        ok(req, resp, result, null);
    }

    protected void ok(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException {
        ok(req, resp, null, null);
    }

    protected void serviceLogin(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException {

        // Only null is rejected here and in the other handlers; an empty loginName or password is
        // passed on to the lookup and login.
        String loginName = getValue(req, "loginName");

        if (loginName == null) {
            error(req, resp, "missing parameter 'loginName'");
            return;
        }

        String password = getValue(req, "password");

        if (password == null) {
            error(req, resp, "missing parameter 'password'");
            return;
        }

        try {
            User user = userFactory.getUserByLoginName(loginName);
            Caller caller = user.login(password, null);
            // The reply joins the principal id and session key with a comma, the two values the
            // other handlers take as userId and sessionKey.
            ok(req, resp, caller.getUserId().getPrincipalIdString(), caller.getSessionKey());
        } catch (RemoteException e) {
            error(req, resp, "communication error", e);
        } catch (FinderException e) {
            error(req, resp, "no such user", e);
        } catch (AuthenticationFailureException e) {
            error(req, resp, "wrong password", e);
        } catch (PermissionDeniedException e) {
            error(req, resp, "login not allowed", e);
        }
    }

    protected void serviceLogout(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException {

        String userIdString = getValue(req, "userId");

        if (userIdString == null) {
            error(req, resp, "missing parameter 'userId'");
            return;
        }

        // Logout needs only the user id; no session key is read or checked here.
        User user = userFactory.getUserByUserId(new UserId(userIdString));

        try {
            user.logout();
            ok(req, resp);
        } catch (RemoteException e) {
            error(req, resp, "communication error", e);
        }
    }

    protected void serviceGetPersistent(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException {

        String userIdString = getValue(req, "userId");

        if (userIdString == null) {
            error(req, resp, "missing parameter 'userId'");
            return;
        }

        String groupName = getValue(req, "groupName");

        if (groupName == null) {
            error(req, resp, "missing parameter 'groupName'");
            return;
        }

        String attributeName = getValue(req, "attributeName");

        if (attributeName == null) {
            error(req, resp, "missing parameter 'attributeName'");
            return;
        }

        String sessionKey = getValue(req, "sessionKey");

        if (sessionKey == null) {
            error(req, resp, "missing parameter 'sessionKey'");
            return;
        }

        // secureSessionKey is optional and may reach the Caller as null; only sessionKey is
        // required.
        String secureSessionKey = getValue(req, "secureSessionKey");
        UserId userId = new UserId(userIdString);
        User user = userFactory.getUserByUserId(userId);
        Caller caller = new Caller(userId, sessionKey, secureSessionKey);
        try {
            String value = user.getPersistent(groupName, attributeName, caller);
            // A null value from getPersistent prints as result= with nothing after it, the same
            // output an empty string gives.
            ok(req, resp, value);
        } catch (RemoteException e) {
            error(req, resp, "communication error", e);
        } catch (PermissionDeniedException e) {
            error(req, resp, "permission denied", e);
        } catch (InvalidSessionKeyException e) {
            error(req, resp, "invalid session key", e);
        }
    }

    protected void serviceSetPersistent(HttpServletRequest req,
                                        HttpServletResponse resp)
        throws ServletException {

        String userIdString = getValue(req, "userId");

        if (userIdString == null) {
            error(req, resp, "missing parameter 'userId'");
            return;
        }
        
        String groupName = getValue(req, "groupName");

        if (groupName == null) {
            error(req, resp, "missing parameter 'groupName'");
            return;
        }

        String attributeName = getValue(req, "attributeName");

        if (attributeName == null) {
            error(req, resp, "missing parameter 'attributeName'");
            return;
        }

        String value = getValue(req, "value");

        // value must be present but may be an empty string.
        if (value == null) {
            error(req, resp, "missing parameter 'value'");
            return;
        }
        
        String sessionKey = getValue(req, "sessionKey");

        if (sessionKey == null) {
            error(req, resp, "missing parameter 'sessionKey'");
            return;
        }

        String secureSessionKey = getValue(req, "secureSessionKey");
        UserId userId = new UserId(userIdString);
        User user = userFactory.getUserByUserId(userId);
        Caller caller = new Caller(userId, sessionKey, secureSessionKey);
        try {
            user.setPersistent(groupName, attributeName, value, caller);
            ok(req, resp);
        } catch (RemoteException e) {
            error(req, resp, "communication error", e);
        } catch (PermissionDeniedException e) {
            error(req, resp, "permission denied", e);
        } catch (InvalidSessionKeyException e) {
            error(req, resp, "invalid session key", e);
        }
    }

    protected void serviceIsLoggedIn(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException {

        String userIdString = getValue(req, "userId");

        if (userIdString == null) {
            error(req, resp, "missing parameter 'userId'");
            return;
        }
        
        String sessionKey = getValue(req, "sessionKey");

        if (sessionKey == null) {
            error(req, resp, "missing parameter 'sessionKey'");
            return;
        }

        UserId userId = new UserId(userIdString);
        User user = userFactory.getUserByUserId(userId);
        
        // The limit is in milliseconds: 600000 ms = 600 s. This Caller has no secure session key,
        // and the answer is result=true or result=false.
        try {
            // Session keys are considered valid for ten minutes
            if (user.isLoggedIn(new Caller(userId, sessionKey),
                                600000L)) {
                ok(req, resp, "true");
            } else {
                ok(req, resp, "false");
            }
        } catch (RemoteException e) {
            error(req, resp, "communication error", e);
        }
    }

    /**
     * Nothing is released; the fields keep their values.
     */
    public void destroy() {
    }

    public ServletConfig getServletConfig() {
        return servletConfig;
    }

    /**
     * Returns an empty string, not null.
     */
    public String getServletInfo() {
        return "";
    }

    /**
     * A request parameter wins over an attribute of the same name, and null comes back when
     * neither exists. The attribute is cast to String, so a non-String attribute throws
     * ClassCastException.
     */
    public String getValue(HttpServletRequest req, String name) {
        String value = req.getParameter(name);
        
        if (value == null) {
            value = (String) req.getAttribute(name);
        }
        
        return value;
    }
}
