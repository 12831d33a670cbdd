package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a simple ProtectedFileDispatcher for serving a protected file.
 * 
 * The dispatcher works by chaining a session key to the request path:
 * {protected file servlet}/{sessionkey}/{file_location_according_to_servlet_config}
 * 
 * When the user cannot be verified from the path, the user factory is asked
 * for the logged in user. The requested file is then served by the
 * configured file service.
 * 
 * To use this module, configure or modify a file service.
 */
@PublicApi
public class ProtectedFileDispatcher extends GenericServlet
{
    protected static final String CLASS = 
        ProtectedFileDispatcher.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public static final String PROT_LOGIN_PAGE = "protectedfile.loginpage";
    public static final String SERVICE_CLASS = "fileservice.class";
    public static final String USER_PROPERTIES = "userServerClient.properties";
    public static final String UID_PREFIX = "_uid_";
    public static final String KEY_PREFIX = "_X_";

    private transient long             sessionKeyCheckTimeMillis;
    private transient String           loginPage;
    private transient UserFactory      userFactory;
    private transient FileService      fileService;

    /** Servlet initializer, instantiates required support classes and
     * the UserFactory.
     */
    public void init()
        throws ServletException
    {
        String userProps = getInitParameter(USER_PROPERTIES);
        String serviceClass = getInitParameter(SERVICE_CLASS);

        loginPage = getInitParameter(PROT_LOGIN_PAGE);
             
        logger.entering(
            CLASS, 
            "init",
            new String[]{
                loginPage,
                userProps,
                serviceClass
                });

        if (userProps != null) {
            System.setProperty(USER_PROPERTIES, userProps);
        }

        this.userFactory = UserFactory.getInstance();
        sessionKeyCheckTimeMillis = 10 * 60 * 1000;

        try {
            if (serviceClass == null) {
                serviceClass = FileService.class.getName();
            }

            fileService =
                (FileService)Class.forName(serviceClass).newInstance();
            fileService.init(this, getServletConfig());
        } catch (Exception e) {
            throw new ServletException("Error initializing '" +
                                       serviceClass + "' : " +
                                       e.getMessage());
        }

        logger.exiting(CLASS, "init");
    }

    /** Servlet request handler.
     */
    public void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        HttpServletRequest  hReq =      (HttpServletRequest)request;
        HttpServletResponse hRes = (HttpServletResponse)response;

        String[] pathInfo = splitPath(hReq.getPathInfo());

        logger.entering(CLASS, "service", pathInfo[2]);

        /* Fall back to the user factory when the path does not
         * identify a logged in user.
         */
        if (!isLoggedInUser(pathInfo)) {
            Object[] user = null;

            if (loginPage != null) {
                user = userFactory.getLoggedInUser(hReq, hRes,
                                                   false, loginPage);
            } else {
                user = userFactory.getLoggedInUser(hReq, hRes, false);
            }
            
            if (user != null) {
                User loggedInUser = (User)user[0];

                pathInfo[0] = loggedInUser.getUserId().getPrincipalIdString();
                pathInfo[1] = (String)user[1];
            }
        }

        fileService.service(hReq, hRes, pathInfo);

        logger.exiting(CLASS, "service");
    }

    /** Extracts user id, session key and file path from the path part
     * of the request URL. Intended to be called from the service
     * method.
     *
     * Each of the path segments are returned in a three element
     * string array.
     *
     * Three types of path segments are accepted:
     *
     * _uid_userid/sessionkey/file - user id and session key
     * _X_sessionkey/file          - session key only
     * file                        - no session info
     */
    public String[] splitPath(String pathInfo)
        throws ServletException
    {
        String userId = null;
        String sessionKey = null;
        String filePath = null;

        if (pathInfo == null) {
            throw new ServletException("Incomplete path");
        }

        String relPathInfo = pathInfo.substring(1);

        if (relPathInfo.startsWith(UID_PREFIX)) {
            relPathInfo = relPathInfo.substring(UID_PREFIX.length());

            int d1 = relPathInfo.indexOf('/');
            int d2 = relPathInfo.indexOf('/', d1+1);

            if (d1 == -1 || d2 == -1) {
                throw new ServletException("Incomplete uid/session path");
            }

            userId = relPathInfo.substring(0, d1);
            sessionKey = relPathInfo.substring(d1+1, d2);

            filePath = relPathInfo.substring(d2+1);
        } else if (relPathInfo.startsWith(KEY_PREFIX)) {
            relPathInfo = relPathInfo.substring(KEY_PREFIX.length());

            int d = relPathInfo.indexOf('/');

            if (d == -1) {
                throw new ServletException("Incomplete key path");
            }

            sessionKey = relPathInfo.substring(0, d);
            filePath = relPathInfo.substring(d+1);
        } else {
            filePath = relPathInfo;
        }

        return new String[] { userId, sessionKey, filePath };
    }

    /** Isolates testing if a user server user is properly logged in.
     */
    public boolean isLoggedInUser(String[] pathInfo)
        throws ServletException
    {
        String userId = pathInfo[0];
        String sessionKey = pathInfo[1];
        boolean isLoggedIn = false;

        if (userId != null) {
            try {
                UserId uid = new UserId(userId);
                User user = userFactory.getUserServer().getUserByUserId(uid);

                if (user.isValidSessionKey(sessionKey,
                                           sessionKeyCheckTimeMillis))
                {
                    isLoggedIn = true;
                }

            } catch (Exception e) {
                throw new ServletException("Error looking up user: " +
                                           e.getMessage());
            }
        } else if (sessionKey != null) {
            isLoggedIn = false;
        }

        return isLoggedIn;
    }

    public UserFactory getUserFactory()
    {
        return userFactory;
    }
}
