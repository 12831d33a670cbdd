package com.dorvavia.user.server.jsp;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.ejb.user.UserSecurityConstants;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.servlet.Base64Cookie;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AlreadyRegisteredException;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.FailingUser;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.NullUser;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.ServiceUnavailableRemoteException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.impl.CachingUser;
import com.dorvavia.user.server.impl.CachingUserServer;
import com.dorvavia.user.server.servlet.ServiceUnavailableServletException;
import com.dorvavia.util.ExceptionPrinter;
import com.dorvavia.util.Scrambler;
import com.dorvavia.util.StringPacker;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Class which handles retrieving and accessing the User from a jsp
 * page, reading and writing the user id and session key cookies,
 * doing lookups of the master userId and storing the user and caller
 * in the request scope.
 * <p/>
 * There's also management (MBean) methods.
 */
@PublicApi
public class UserFactory implements UserFactoryMBean {

    protected final static String CLASS = UserFactory.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Name of the request attribute under which the User is stored.
     */
    public final static String USER_ATTRIBUTE = User.class.getName();

    /**
     * Name of the request attribute under which the Caller is stored.
     */
    public final static String CALLER_ATTRIBUTE = Caller.class.getName();
    
    /**
     * Name of the request attribute holding the set of names of cookies
     * that occurred more than once with differing values in the request.
     */
    public final static String MULTIPLE_COOKIES_ATTRIBUTE = CLASS + ".Cookies.multiple";
    
    /************************************************************* 
     * Members
     *************************************************************/

    UserFactory() {
        cmClient = null;
        scrambler = null;
        loginNameDomain = null;
        p3pHeader = null;
        cookiePath = null;
        cookieDomain = null;
        cookieVersion = 0;
        isMasterDomain = false;
        userIdCookieName = null;
        userIdCookieMaxAge = 1;
        sessionKeyCookieName = null;
        secureSessionKeyCookieName = null;
        lastClientCookieName = null;
        loginPage = null;
        sessionKeyCheckTimeMillis = 100;
        requireUserIdCookieToWrite = false;
        forbiddenLoginNamePrefixes = null;
        crossDomainCookieSetterUrlList = null;
        crossDomainCookieSetterKey = null;
        crossDomainCookieSetterMaxTimeDiffMillis = 1;
        userIdScramblerKey = null;
        storeMasterUserIdKey = null;
        storeMasterUserIdMaxTimeDiffMillis = 1;
        checkMasterUserIdProbability = 1.0;
        storeMasterUserIdProbability = 1.0;
        storeMasterUserIdForNewUserIdProbability = 1.0;
        storeMasterUserIdUrl = null;
        logSetCookiesCrossDomainExceptions = false;
        logStoreMasterUserIdExceptions = false;
        invalidateSessionOnLogin = false;
    }

    protected final CmClient cmClient;

    protected UserServer userServer;

    protected final Scrambler scrambler;

    protected final String loginNameDomain;

    protected final String p3pHeader;

    protected final String cookiePath;

    protected final String cookieDomain;

    protected final int cookieVersion;

    protected final boolean isMasterDomain;

    protected final String userIdCookieName;

    protected final int userIdCookieMaxAge;

    protected final String sessionKeyCookieName;

    protected final String secureSessionKeyCookieName;

    protected final String lastClientCookieName;

    protected final String loginPage;

    protected final long sessionKeyCheckTimeMillis;

    protected final boolean requireUserIdCookieToWrite;

    protected final Set forbiddenLoginNamePrefixes;

    protected final String crossDomainCookieSetterUrlList;

    protected final byte[] crossDomainCookieSetterKey;

    protected final long crossDomainCookieSetterMaxTimeDiffMillis;

    protected final byte[] userIdScramblerKey;

    protected final byte[] storeMasterUserIdKey;

    protected final long storeMasterUserIdMaxTimeDiffMillis;

    protected final double checkMasterUserIdProbability;

    protected final double storeMasterUserIdProbability;

    protected final double storeMasterUserIdForNewUserIdProbability;

    protected final String storeMasterUserIdUrl;

    protected final boolean logSetCookiesCrossDomainExceptions;

    protected final boolean logStoreMasterUserIdExceptions;
    
    protected final boolean invalidateSessionOnLogin;
    
    protected int numCallsToLogException = 0;

    protected int numCallsToCreateNamingContext = 0;

    protected int numCallsToGetUserByUserId = 0;

    protected int numCallsToGetUserByLoginName = 0;

    protected int numCallsToCreateUser1 = 0;

    protected int numCallsToCreateUser2 = 0;

    protected int numCallsToGetUser = 0;

    protected int numNullUsersCreated = 0;

    protected int numCallsToGetLoggedInUser = 0;

    protected int numCallsToLoginUser = 0;

    protected int numCallsToGetCrossHtmlString = 0;

    protected int numCallsToRegisterUser = 0;

    protected int numCallsToFindUserByAttributeValue = 0;

    protected int numCallsToSetCookiesCrossDomain = 0;

    protected int numCallsToStoreMasterUserId = 0;

    protected int numCallsToGetStoreMasterUserIdHtmlString = 0;
    
    private String NULL_MARKER = "<null>";

    /************************************************************* 
     * Construction and Life Cycle
     *************************************************************/

    /**
     * The singleton instance, set by the first constructed UserFactory.
     */
    protected static UserFactory instance = null;

    /**
     * Constructor.
     */
    public UserFactory(UserFactorySettings userFactorySettings,
            CmClient cmClient) {
        this.cmClient = cmClient;

        // create scrambler
        scrambler = new Scrambler();

        // initialize members
        this.loginNameDomain = userFactorySettings.getLoginNameDomain();
        this.p3pHeader = userFactorySettings.getP3pHeader();
        this.cookiePath = userFactorySettings.getCookiePath();
        this.cookieDomain = userFactorySettings.getCookieDomain();
        this.cookieVersion = userFactorySettings.getCookieVersion();
        this.isMasterDomain = userFactorySettings.isMasterDomain();
        this.userIdCookieName = userFactorySettings.getUserIdCookieName();
        this.userIdCookieMaxAge = userFactorySettings.getUserIdCookieMaxAge();
        this.sessionKeyCookieName = userFactorySettings.getSessionKeyCookieName();
        this.secureSessionKeyCookieName = userFactorySettings.getSecureSessionKeyCookieName();
        this.lastClientCookieName = userFactorySettings.getLastClientCookieName();
        this.loginPage = userFactorySettings.getLoginPage();
        this.sessionKeyCheckTimeMillis = userFactorySettings.getSessionKeyCheckTime();
        this.requireUserIdCookieToWrite = userFactorySettings.isRequireUserIdCookieToWrite();
        this.forbiddenLoginNamePrefixes = getForbiddenLoginNamePrefixes(
                userFactorySettings.getForbiddenLoginNamePrefixes());
        this.crossDomainCookieSetterUrlList = userFactorySettings.getCrossDomainCookieSetterUrlList();
        this.crossDomainCookieSetterKey = userFactorySettings.getCrossDomainCookieSetterKey().getBytes();
        this.crossDomainCookieSetterMaxTimeDiffMillis = userFactorySettings.getCrossDomainCookieSetterMaxTimeDiff();
        String userIdScramblerKeyString = userFactorySettings.getUserIdScramblerKey();
        this.userIdScramblerKey = userIdScramblerKeyString != null ? userIdScramblerKeyString.getBytes() : null;
        this.storeMasterUserIdKey = userFactorySettings.getStoreMasterUserIdKey().getBytes();
        this.storeMasterUserIdMaxTimeDiffMillis = userFactorySettings.getStoreMasterUserIdMaxTimeDiff();
        this.checkMasterUserIdProbability = userFactorySettings.getCheckMasterUserIdProbability();
        this.storeMasterUserIdProbability = userFactorySettings.getStoreMasterUserIdProbability();
        this.storeMasterUserIdForNewUserIdProbability = userFactorySettings.getStoreMasterUserIdForNewUserIdProbability();
        this.storeMasterUserIdUrl = userFactorySettings.getStoreMasterUserIdUrl();
        this.logSetCookiesCrossDomainExceptions = userFactorySettings.isLogSetCookiesCrossDomainExceptions();
        this.logStoreMasterUserIdExceptions = userFactorySettings.isLogStoreMasterUserIdExceptions();
        this.invalidateSessionOnLogin = userFactorySettings.isInvalidateSessionOnLogin();
        
        setInstance(this);
    }

    /**
     * Returns the singleton instance of the UserFactory.
     */
    public synchronized static UserFactory getInstance()
            throws ServletException {
        logger.entering(CLASS, "getInstance");

        try {
            if (instance == null) {
                String msg = "No UserFactory configured or application not created";
                logger.logp(Level.WARNING, CLASS, "getInstance", msg);
                throw new ServletException(msg);
            }
            return instance;
        } finally {
            logger.exiting(CLASS, "getInstance");
        }
    }

    /**
     * Removes this object as the instance if it is the instance. 
     * 
     * @return true if removed, false if not.
     */
    public synchronized static boolean resetInstance(UserFactory userFactory) {
        if (instance == userFactory) {
            instance = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets this object as the instance if no other object is the instance. 
     * 
     * @return true if set, false if not.
     */
    static synchronized boolean setInstance(UserFactory userFactory) {
        if (instance == null) {
            instance = userFactory;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the user server connected to this user factory, fetched
     * lazily from the CM client.
     */
    public UserServer getUserServer() {
        if (userServer == null) {
            userServer = cmClient.getUserServer();
        }

        return userServer;
    }

    public String getClientName() {
        return ((CachingUserServer) getUserServer()).getClientName();
    }

    public String getName() {
        return cmClient.getCompoundName() + "_userFactory";
    }

    public void start() {        
    }

    public void stop() {
        UserFactory.instance = null;
    }

    public boolean isRunning() {
        return true;
    }

    public String getLoginNameDomain() {
        return loginNameDomain;
    }

    /*************************************************************
     * Business logic 
     *************************************************************/

    /**
     * Logs an exception using the logger of this class.
     *
     * <p>This method does not try to find the user id cookie.</p>
     *
     * @see #logException(Logger, Throwable)
     */
    public static String logException(Throwable exception) {
        logger.entering(CLASS, "logException");

        try {
            return logException(logger, exception);
        } finally {
            logger.exiting(CLASS, "logException");
        }
    }

    /**
     * Logs an exception using the given logger.
     *
     * @param theLogger the logger to log the exception to.
     *
     * @see #logException(Throwable)
     * @see #logException(Logger, HttpServletRequest, Throwable)
     */
    public static String logException(Logger theLogger, Throwable exception) {
        logger.entering(CLASS, "logException");

        try {
            theLogger.logp(Level.SEVERE, CLASS, "logException", "ERROR",
                    exception);
            return ExceptionPrinter.printException(exception);
        } finally {
            logger.exiting(CLASS, "logException");
        }
    }

    /**
     * Logs an exception by using the logger of this user factory.
     * If possible, the user ID is read from the request cookies and
     * included in the message.
     * 
     * @param request  a servlet request that is used to, if possible, find out
     *                 the id of the user.
     * @return a string describing the exception, as produced by
     *         ExceptionPrinter.
     * 
     * @see #logException(Throwable)
     * @see #logException(Logger, HttpServletRequest, Throwable)
     */
    public String logException(HttpServletRequest request, Throwable exception) {
        logger.entering(CLASS, "logException");

        try {
            return logException(this.logger, request, exception);
        } finally {
            logger.exiting(CLASS, "logException");
        }
    }

    /**
     * Logs an exception by using the given logger.
     * If possible, the user ID is read from the request cookies and
     * included in the message.
     *
     * @see #logException(HttpServletRequest, Throwable)
     * @see #logException(Throwable)
     * @see #logException(Logger, Throwable)
     */
    public String logException(Logger theLogger, HttpServletRequest request,
            Throwable exception) {
        logger.entering(CLASS, "logException");

        try {

            numCallsToLogException++;

            String userIdString = null;

            if (request != null) {

                try {
                    Cookie[] cookies = request.getCookies();

                    if (cookies != null) {
                        for (int i = 0; i < cookies.length; i++) {
                            Cookie cookie = cookies[i];

                            String name = cookie.getName();

                            if (name.equals(this.userIdCookieName)) {
                                userIdString = descrambleUserId(cookie
                                        .getValue());
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // reading the user id is best effort only
                }
            }

            if (userIdString != null) {
                theLogger.logp(Level.SEVERE, CLASS, "logException", "ERROR "
                        + userIdString, exception);
                return ExceptionPrinter
                        .printException(userIdString, exception);
            } else {
                theLogger.logp(Level.SEVERE, CLASS, "logException", "ERROR",
                        exception);
                return ExceptionPrinter.printException(exception);
            }

        } finally {
            logger.exiting(CLASS, "logException");
        }
    }

    /**
     * Not supported; always throws.
     */
    public Context createNamingContext() throws ServletException {
        throw new ServletException("Use real ejb-ref in container if needed");
    }

    /**
     * Returns true if a userID cookie is present in the request, and thus the
     * user has been on this page before.
     */
    public boolean isReturningUser(HttpServletRequest request) {
        logger.entering(CLASS, "isReturningUser");

        try {
            return (new Cookies(request)).userIdString != null;
        } finally {
            logger.exiting(CLASS, "isReturningUser");
        }
    }

    /**
     * Returns the cached User for the User ID.
     *
     * @param userId Dorvavia principal user identification x.y
     */
    public User getUserByUserId(UserId userId) throws ServletException {
        logger.entering(CLASS, "getUserByUserId", userId);

        try {
            numCallsToGetUserByUserId++;

            return getUserServer().getUserByUserId(userId);
        } catch (CreateException ce) {
            throw new ServletException("User create failed", ce);
        } catch (ServiceUnavailableRemoteException e) {
            throw new ServiceUnavailableServletException(e);
        } catch (RemoteException e) {
            throw new ServletException("Communication error", e);
        } finally {
            logger.exiting(CLASS, "getUserByUserId");
        }
    }

    /**
     * Creates a new user.
     */
    public User createUser() throws ServletException {
        logger.entering(CLASS, "createUser");

        try {
            numCallsToCreateUser1++;

            UserServer userServer = getUserServer();
            return userServer.createUser();
        } catch (CreateException ce) {
            throw new ServletException("User create failed", ce);
        } catch (ServiceUnavailableRemoteException e) {
            throw new ServiceUnavailableServletException(e);
        } catch (RemoteException e) {
            throw new ServletException("Communication error", e);
        } finally {
            logger.exiting(CLASS, "createUser");
        }
    }

    /**
     * Returns the user looked up by its login name if it exists.
     */
    public User getUserByLoginName(String loginName)
            throws ServletException, FinderException {
        logger.entering(CLASS, "getUserByLoginName", loginName);

        try {
            this.numCallsToGetUserByLoginName++;

            return getUserServer()
                    .getUserByLoginName(loginName, loginNameDomain);
        } catch (ServiceUnavailableRemoteException e) {
            throw new ServiceUnavailableServletException(e);
        } catch (RemoteException re) {
            throw new ServletException("Communication error", re);
        } finally {
            logger.exiting(CLASS, "getUserByLoginName");
        }
    }

    /**
     * Creates a new user, and refills cookies.
     */
    public User createUser(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException {
        logger.entering(CLASS, "createUser");

        try {
            this.numCallsToCreateUser2++;

            User user = getUserServer().createUser();

            UserId userId = user.getUserId();

            setP3pHeader(request, response);
            setUserIdCookie(request, response, userId);
            // refill the last client name cookie directly, since
            // there's no old cookie to read
            setLastClientNameCookie(request, response, getClientName());

            return user;
        } catch (CreateException ce) {
            throw new ServletException("User create failed", ce);
        } catch (ServiceUnavailableRemoteException e) {
            throw new ServiceUnavailableServletException(e);
        } catch (RemoteException e) {
            throw new ServletException("Communication error", e);
        } finally {
            logger.exiting(CLASS, "createUser");
        }
    }

    /**
     * Returns the current user and the session key, which may be null.
     * There's no sensible way we can verify the session key from here,
     * just use the User.isValidSessionKey if that is required.
     */
    public Object[] getUser(HttpServletRequest request,
            HttpServletResponse response) throws ServletException {
        logger.entering(CLASS, "getUser");

        UserId userId = null;
        try {
            this.numCallsToGetUser++;

            Cookies cookies = new Cookies(request);

            if (requireUserIdCookieToWrite && cookies.userIdString == null) {
                // no user id cookie present: hand out a null user with a
                // fresh user id instead of creating a real user
                this.numNullUsersCreated++;

                UserId newUserId = getUserServer().createUserId();
                setP3pHeader(request, response);
                setUserIdCookie(request, response, newUserId);
                // refill the last client name cookie directly, since
                // there's no old cookie to read
                setLastClientNameCookie(request, response, getClientName());

                Object[] userAndKeys = new Object[] {
                        new NullUser(newUserId), null, null };

                return userAndKeys;
            }

            // to avoid doing a master user id lookup or master user id
            // store twice in a single request, a flag is stored as an
            // attribute in the HTTP request.
            boolean firstGetUserInRequest = request.getAttribute("_doneGetUser") == null;
            request.setAttribute("_doneGetUser", "true");

            // read the existing user id, either from the request scope
            // or from the scrambled cookie
            UserId oldUserId = getUserIdCookie(request, cookies);
            userId = oldUserId;
            UserId masterUserId = null;

            // maybe we're in an alias domain that has a different user id
            // than in the master persistence domain, if so lookup the
            // master user id and replace the old user id.
            // only done when a user id is present.
            if (cookieDomain != null &&
                    firstGetUserInRequest &&
                    oldUserId != null &&
                    !isMasterDomain &&
                    Math.random() < checkMasterUserIdProbability) {
                try {
                    masterUserId = getUserServer().lookupMasterUserId(
                            cookieDomain, oldUserId);
                    if (masterUserId != null) {
                        userId = masterUserId;
                    }
                } catch (RemoteException re) {
                    // ignore and use old user id
                }
            }

            // get the existing user or create a new user with new user id
            User user;
            UserId newUserId;
            if (userId != null) {
                user = getUserServer().getUserByUserId(userId);
                newUserId = userId;
            } else {
                user = getUserServer().createUser();
                newUserId = user.getUserId();
            }

            // read the session keys
            String sessionKey = getSessionKeyCookie(request, cookies);
            String secureSessionKey = getSecureSessionKeyCookie(request,
                    cookies);

            if (!newUserId.equals(oldUserId)) {
                // update user id cookie
                setP3pHeader(request, response);
                setUserIdCookie(request, response, newUserId);

                // only fill the last client name cookie if a new user
                // was created
                if (userId == null) {
                    setLastClientNameCookie(request, response,
                            getClientName());
                }
            }

            // refresh the user cache and the last client name cookie if
            // the user was last served by another client
            checkCachingUserCache(request, cookies, response, user);

            if (firstGetUserInRequest && !isMasterDomain) {
                
                boolean storeMasterUserId = false;
                
                if (oldUserId == null) {
                    // user id is not present, decide if notifying master
                    if (Math.random() < storeMasterUserIdForNewUserIdProbability) {
                        storeMasterUserId = true;
                    }
                }
                else {
                    if (masterUserId == null &&
                            Math.random() < storeMasterUserIdProbability) {
                        // we have a user id; if we also have a valid session key
                        // assume the master user id is okay.
                        // if we don't have a valid session key, go ahead and
                        // notify the master
                                                
                        if (sessionKey == null ||
                                !user.isValidSessionKey(sessionKey, 0)) {
                            
                            storeMasterUserId = true;
                        }                        
                    }
                }
                
                if (storeMasterUserId) {
                    // notify the master domain
                    
                    try {
                        String time = Long.toString(System.currentTimeMillis());                        
                        user.setPersistent("user", "doStoreMasterUserId",
                                time, new Caller(newUserId, sessionKey, secureSessionKey));
                    } catch (Exception e) {
                        // ignore any exceptions, this is best-effort work
                    }
                }
            }

            Object[] userAndKeys = new Object[] { user, sessionKey,
                    secureSessionKey };

            return userAndKeys;
        } catch (CreateException ce) {
            throw new ServletException("User create failed", ce);
        } catch (RemoteException e) {
            // perhaps user server is down, return a failing user
            try {
                if (userId == null) {
                    userId = getUserServer().createUserId();
                }
                User fuser = new FailingUser(userId,
                        "failed communicating with user server");
                Object[] userAndKeys = new Object[] { fuser, null, null };

                return userAndKeys;
            } catch (Exception e2) {
                throw new ServletException("Null user create failed", e2);
            }
        } finally {
            logger.exiting(CLASS, "getUser");
        }
    }

    /**
     * Returns the user and the caller. The caller is built from the user id
     * and the session keys, and the user and caller are stored in the
     * request scope as USER_ATTRIBUTE and CALLER_ATTRIBUTE. If they are
     * already present in the request scope, those are returned.
     * 
     * @return the user and the caller.
     * 
     * @see #getUser(HttpServletRequest, HttpServletResponse)
     */
    public Object[] getUserAndCaller(HttpServletRequest request,
            HttpServletResponse response) throws ServletException {
        User user = (User) request.getAttribute(USER_ATTRIBUTE);
        Caller caller = (Caller) request.getAttribute(CALLER_ATTRIBUTE);

        // caller is directly retrievable in case of subsequent call
        if (user == null || caller == null) {
            Object[] result = getUser(request, response);
            user = (User) result[0];
            String sessionKey = (String) result[1];
            String secureSessionKey = (String) result[2];
            
            caller = storeUserAndCallerInRequestScope(request, user, sessionKey,
                    secureSessionKey);
                
            shallowSessionKeyValidation(request, response, caller);            
        }

        return new Object[] { user, caller };
    }

    /**
     * Returns the current user and the session keys given that the user
     * is logged in. If we're not logged in, redirect to the login page,
     * adding a returnPath parameter to the login page,
     * reading servletPath and queryString in the request.
     */
    public Object[] getLoggedInUser(HttpServletRequest request,
            HttpServletResponse response,
            boolean secureLogin) throws ServletException {
        return getLoggedInUser(request, response, secureLogin, loginPage);
    }

    /**
     * Returns the current user and the session keys given that the user
     * is logged in. If we're not logged in, redirect to the given login page,
     * adding a returnPath parameter to the login page,
     * reading servletPath and queryString in the request.
     */
    public Object[] getLoggedInUser(HttpServletRequest request,
            HttpServletResponse response,
            boolean secureLogin,
            String loginPageUrl) throws ServletException {
        logger.entering(CLASS, "getLoggedInUser");

        try {
            this.numCallsToGetLoggedInUser++;

            Cookies cookies = new Cookies(request);

            // read the existing user id
            UserId userId = getUserIdCookie(request, cookies);

            // redirect and return null if no user is logged in, i.e. no
            // session keys were included in the request.
            String sessionKey = getSessionKeyCookie(request, cookies);
            String secureSessionKey = getSecureSessionKeyCookie(request,
                    cookies);
            if (userId == null || sessionKey == null) {
                if (sessionKey != null) {
                    // user id must be set for someone to be logged in
                    unsetSessionKeyCookie(request, response);
                }

                redirectUserToLoginPage(request, response, loginPageUrl);

                return null;
            } else if (secureLogin && secureSessionKey == null) {
                redirectUserToLoginPage(request, response, loginPageUrl);

                return null;
            }

            // get the user, check that the session key is valid
            // and renew it if possible
            User user = getUserServer().getUserByUserId(userId);
            if (user instanceof CachingUser && response != null) {
                // validate and renew in one call
                CachingUser cachingUser = (CachingUser) user;
                                               
                String newSessionKey = cachingUser.validateAndRenew(sessionKey);
                                
                if (newSessionKey == null) {
                    // the session key is not ok, go to login page
                    unsetSessionKeyCookie(request, response);
                    redirectUserToLoginPage(request, response, loginPageUrl);

                    return null;
                } else if (null != response && !newSessionKey.equals(sessionKey)) {
                    // the session key has been renewed, update request and cookie
                    sessionKey = newSessionKey;
                    setP3pHeader(request, response);
                    setSessionKeyCookie(request, response, sessionKey);                    
                }
            } else {
                if (!user.isValidSessionKey(sessionKey, sessionKeyCheckTimeMillis)) {
                    unsetSessionKeyCookie(request, response);
                    redirectUserToLoginPage(request, response, loginPageUrl);

                    return null;
                }
            }

            if (secureLogin &&
                    !user.isValidSecureSessionKey(secureSessionKey,
                            sessionKeyCheckTimeMillis)) {
                redirectUserToLoginPage(request, response, loginPageUrl);

                return null;
            }

            // refresh the user cache and the last client name cookie if
            // the user was last served by another client
            if (response != null) {
                checkCachingUserCache(request, cookies, response, user);
            }

            Object[] userAndKeys = new Object[] { user, sessionKey,
                    secureSessionKey };

            return userAndKeys;
        } catch (CreateException ce) {
            throw new ServletException("User create failed", ce);
        } catch (ServiceUnavailableRemoteException e) {
            logger.warning("Failed to get logged in user while disconnected: "
                    + e);

            redirectUserToLoginPage(request, response, loginPageUrl);

            return null;
        } catch (RemoteException e) {
            redirectUserToLoginPage(request, response, loginPageUrl);

            return null;
        } finally {
            logger.exiting(CLASS, "getLoggedInUser");
        }
    }

    /**
     * Returns the logged in user and the caller, or null if the user is
     * not logged in, in which case the user is redirected to the login page.
     * The user and caller are stored in the request scope as
     * USER_ATTRIBUTE and CALLER_ATTRIBUTE.
     * <p>
     * <emph>NOTE:</emph>: The working of {@link #redirectUserToLoginPage}
     * is used as if <code>secureLogin</code> was set to false.
     * </p>
     * 
     * @return the user and the caller.
     * 
     * @see #getLoggedInUser(HttpServletRequest, HttpServletResponse, boolean)
     */
    public Object[] getLoggedInUserAndCaller(HttpServletRequest request,
            HttpServletResponse response) throws ServletException {
        return getLoggedInUserAndCaller(request, response, loginPage);
    }

    /**
     * Returns the logged in user and the caller, or null if the user is
     * not logged in, in which case the user is redirected to the given
     * login page. The user and caller are stored in the request scope as
     * USER_ATTRIBUTE and CALLER_ATTRIBUTE.
     * 
     * @return the user and the caller.
     * 
     * @see #getLoggedInUser(HttpServletRequest, HttpServletResponse, boolean)
     */
    public Object[] getLoggedInUserAndCaller(HttpServletRequest request,
            HttpServletResponse response, String loginPage) throws ServletException {
        User user = (User) request.getAttribute(USER_ATTRIBUTE);
        Caller caller = (Caller) request.getAttribute(CALLER_ATTRIBUTE);

        if (user == null || caller == null || !caller.isLoggedIn(userServer)) {
            Object[] result = getLoggedInUser(request, response, false, 
                    loginPage);

            if (result == null) {
                // redirect to login page has been done
                return null;
            }

            user = (User) result[0];

            String sessionKey = (String) result[1];
            String secureSessionKey = (String) result[2];

            caller = storeUserAndCallerInRequestScope(request, user, sessionKey,
                    secureSessionKey);
        }

        return new Object[] { user, caller };
    }

    /**
     * Redirects the user to the login page with a returnPath query
     * parameter indicating where to go back to.
     * Fails if the response is already committed.
     */
    public void redirectUserToLoginPage(HttpServletRequest request,
            HttpServletResponse response) throws ServletException {
        redirectUserToLoginPage(request, response, loginPage);
    }

    /**
     * Redirects the user to the given login page with a returnPath query
     * parameter indicating where to go back to.
     * Fails if the response is already committed.
     */
    public void redirectUserToLoginPage(HttpServletRequest request,
            HttpServletResponse response, String loginPageUrl) throws ServletException {
        if (loginPageUrl != null && null != response) {
            if (response.isCommitted()) {
                String msg = "response is committed, can't redirect";
                ServletException se = new ServletException(msg);
                logger.logp(Level.FINE, CLASS, "redirectUserToLoginPage",
                        msg, se);
                throw se;
            }

            if (!URI.create(loginPageUrl).getPath().startsWith("/")) {
                // we need an absolute path
                loginPageUrl = request.getContextPath() + "/" + loginPageUrl;
            }

            String returnPath = request.getContextPath();
            if (returnPath == null) {
                returnPath = "";
            }
            returnPath = returnPath + request.getServletPath();
            if (returnPath != null) {
                String queryString = request.getQueryString();
                if (queryString != null) {
                    returnPath = returnPath + '?' + queryString;
                }

                if (loginPageUrl.indexOf('?') >= 0) {
                    loginPageUrl = loginPageUrl + "&returnPath="
                            + URLEncoder.encode(returnPath);
                } else {
                    loginPageUrl = loginPageUrl + "?returnPath="
                            + URLEncoder.encode(returnPath);
                }
            }

            try {
                response.sendRedirect(response.encodeRedirectURL(loginPageUrl));
            } catch (IOException e) {
                throw new ServletException("redirect to login page failed", e);
            }
        }
    }

    /**
     * Logs in the user, reading the loginName and password request
     * parameters.
     *
     * @see #loginUser(HttpServletRequest,HttpServletResponse,String,String)
     */
    public Object[] loginUser(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, ObjectNotFoundException,
            AuthenticationFailureException, PermissionDeniedException {
        logger.entering(CLASS, "loginUser");

        try {
            String loginName = request.getParameter("loginName");
            String password = request.getParameter("password");

            return loginUser(request, response, loginName, password,
                    loginNameDomain);
        } finally {
            logger.exiting(CLASS, "loginUser");
        }
    }

    /**
     * Logs in the user with the specified user name and password. If
     * another user is identified by the cookies, a login and merge is
     * done. Returns the user and the new session keys.
     */
    public Object[] loginUser(HttpServletRequest request,
            HttpServletResponse response, String loginName, String password)
            throws ServletException, ObjectNotFoundException,
            AuthenticationFailureException, PermissionDeniedException {
        logger.entering(CLASS, "loginUser");

        try {
            return loginUser(request, response, loginName, password,
                    loginNameDomain);
        } finally {
            logger.exiting(CLASS, "loginUser");
        }
    }

    /**
     * Common login user helper method.
     */
    private Object[] loginUser(HttpServletRequest request,
            HttpServletResponse response, String loginName, String password,
            String loginNameDomain) throws ServletException,
            ObjectNotFoundException, AuthenticationFailureException,
            PermissionDeniedException {
        logger.entering(CLASS, "loginUser");

        try {
            this.numCallsToLoginUser++;

            if (loginName == null) {
                throw new ObjectNotFoundException("null loginName");
            }

            // read the existing cookies, userId and session keys
            Cookies cookies = new Cookies(request);

            // invalidate the session associated with the request if 
            // asked to do so
            if (invalidateSessionOnLogin) {
                HttpSession session = request.getSession(false);
            
                if (session != null) {
                    try {
                        session.invalidate();
                    } catch (IllegalStateException e) {
                        // session already invalidated
                    }
                }
            }
            
            UserId oldUserId = getUserIdCookie(request, cookies);
            String oldSessionKey = getSessionKeyCookie(request, cookies);
            Caller oldCaller = new Caller(oldUserId, oldSessionKey, null);

            // login the user
            User user;
            String sessionKey;
            String secureSessionKey;
            if (oldUserId != null) {
                // old user
                User oldUser = getUserServer().getUserByUserId(oldUserId);
                String oldLoginName = oldUser.getLoginName(loginNameDomain);

                if (oldLoginName != null && oldLoginName.equals(loginName)) {
                    // old user is the same as the one he is trying to
                    // log in as
                    user = oldUser;
                    Caller result = user.login(password, oldCaller);
                    sessionKey = result.getSessionKey();
                    secureSessionKey = result.getSecureSessionKey();
                } else {
                    // trying to log in as a user that is not the old
                    // user, log in and merge
                    String domain = loginNameDomain;
                    Caller result = getUserServer().loginAndMerge(loginName,
                            password, domain, oldCaller);
                    user = getUserServer().getUserByUserId(result.getUserId());
                    sessionKey = result.getSessionKey();
                    secureSessionKey = result.getSecureSessionKey();
                }
            } else {
                // no old user, look up user by given login name
                user = getUserServer().getUserByLoginName(loginName,
                        loginNameDomain);
                Caller result = user.login(password, oldCaller);
                sessionKey = result.getSessionKey();
                secureSessionKey = result.getSecureSessionKey();
            }

            UserId newUserId = user.getUserId();

            setP3pHeader(request, response);
            setUserIdCookie(request, response, newUserId);
            setSessionKeyCookie(request, response, sessionKey);
            setSecureSessionKeyCookie(request, response, secureSessionKey);

            // refresh the user cache and the last client name cookie if
            // the user was last served by another client
            checkCachingUserCache(request, cookies, response, user);

             
            if (crossDomainCookieSetterUrlList != null) {
                // cookie-setter urls have been specified, flag the
                // user for cross domain login
                try {
                    String time = Long.toString(System.currentTimeMillis());                    
                    user.setPersistent("user", "doCrossDomainLogin", time,
                            new Caller(newUserId, sessionKey, secureSessionKey));
                } catch (Exception e) {
                    // ignore errors, as usual
                }
            }

            storeUserAndCallerInRequestScope(request, user, sessionKey,
                    secureSessionKey);
            
            Object[] userAndKeys = new Object[] { user, sessionKey,
                    secureSessionKey };

            return userAndKeys;
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (FinderException e) {
            throw new ServletException("User create failed??", e);
        } catch (CreateException ce) {
            throw new ServletException("User create failed", ce);
        } catch (ServiceUnavailableRemoteException e) {
            throw new ServiceUnavailableServletException(e);
        } catch (RemoteException e) {
            throw new ServletException("Communication error", e);
        } finally {
            logger.exiting(CLASS, "loginUser");
        }
    }

    /**
     * Logs out the user. Removes the session key cookie.
     */
    public void logoutUser(HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            PermissionDeniedException {
        logger.entering(CLASS, "logoutUser");

        try {
            Object[] objects = 
                    getUserAndCallerIfPresent(request, response);
            
            User user = (User) objects[0];
            Caller caller = (Caller) objects[1];
            
            try {
                if (user != null) {
                    user.logout(caller);
                }
            } catch (RemoteException re) {
                throw new ServletException("Communication error", re);
            }

            unsetSessionKeyCookie(request, response);
        } finally {
            logger.exiting(CLASS, "logoutUser");
        }
    }

    /**
     * If the user is a caching user last served by another client
     * (according to the last client name cookie), forces a refresh of
     * its cache and refills the last client name cookie.
     */
    protected void checkCachingUserCache(HttpServletRequest request,
            Cookies cookies, HttpServletResponse response, User user) {
        if (user instanceof CachingUser) {
            String lastClientName = getLastClientNameCookie(request, cookies);
            if (null != response && !getClientName().equals(lastClientName)) {
                ((CachingUser) user).forceCacheRefresh();

                // the last client is now not this client, we must
                // refill the last client name cookie
                setP3pHeader(request, response);
                setLastClientNameCookie(request, response, getClientName());
            }
        }
    }
  
    /**
     * Returns a string (usually an empty one or a few img tags)
     * that can be included into a response to the user to setup
     * security-related cookies in other domains.
     */
    public String getCrossHtmlString(UserId userId, String sessionKey,
            String secureSessionKey) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getCrossHtmlString", userId);
        }

        try {
            this.numCallsToGetCrossHtmlString++;

            if (crossDomainCookieSetterUrlList == null) {
                return "";
            }

            String crossParams = "?x="
                    + encodeCrossParams(
                            userId != null ? userId.getPrincipalIdString()
                                    : null, sessionKey, secureSessionKey);

            StringTokenizer urls = new StringTokenizer(
                    crossDomainCookieSetterUrlList, ",");

            StringBuffer result = new StringBuffer();

            while (urls.hasMoreElements()) {
                String crossUrl = urls.nextToken();

                result.append("<img width=\"1\" height=\"1\" src=\""
                        + crossUrl + crossParams + "\">");
            }

            return result.toString();
        } finally {
            logger.exiting(CLASS, "getCrossHtmlString");
        }
    }

    /**
     * Registers the current user under a new login name, reading the
     * loginName and password request parameters. If the current user is
     * not anonymous, a new user is created and registered instead.
     */
    public User registerUser(HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            NotUniqueException, InvalidLoginNameException,
            InvalidPasswordException {
        logger.entering(CLASS, "registerUser");

        try {

            String loginName = request.getParameter("loginName");
            String password = request.getParameter("password");

            return registerUser(request, response, loginName, password,
                    loginNameDomain);
        } finally {
            logger.exiting(CLASS, "registerUser");
        }
    }

    /**
     * Registers the current user under a new login name. If the current
     * user is not anonymous, a new user is created and registered instead.
     */
    public User registerUser(HttpServletRequest request,
            HttpServletResponse response, String loginName, String password)
            throws ServletException, NotUniqueException,
            InvalidLoginNameException, InvalidPasswordException {
        logger.entering(CLASS, "registerUser");

        try {
            return registerUser(request, response, loginName, password,
                    loginNameDomain);
        } finally {
            logger.exiting(CLASS, "registerUser");
        }
    }

    /**
     * Helper method for register user.
     */
    private User registerUser(HttpServletRequest request,
            HttpServletResponse response, String loginName, String password,
            String loginNameDomain) throws ServletException,
            NotUniqueException, InvalidLoginNameException,
            InvalidPasswordException {
        logger.entering(CLASS, "registerUser");

        try {
            this.numCallsToRegisterUser++;

            if (loginName == null) {
                throw new InvalidLoginNameException("null loginName");
            }

            if (password == null) {
                throw new InvalidPasswordException("null password");
            }

            Iterator forbiddenPrefixes = forbiddenLoginNamePrefixes.iterator();

            while (forbiddenPrefixes.hasNext()) {
                String forbiddenPrefix = (String) forbiddenPrefixes.next();

                if (loginName.startsWith(forbiddenPrefix)) {
                    throw new InvalidLoginNameException(
                            "forbidden prefix: " + forbiddenPrefix);
                }
            }

            Object[] userAndKeys = getUser(request, response);

            User user = (User) userAndKeys[0];

            // If there is no current caller, set a caller without
            // session keys for this user as current caller.
            try {
                if (Caller.NOBODY_CALLER.equals(cmClient.getPolicyCMServer().
                        getCurrentCaller())) {
                    Caller caller = new Caller(user.getUserId(), null, null);
                    cmClient.getPolicyCMServer().setCurrentCaller(caller);
                }
            } catch (RemoteException re) {
                throw new ServletException("Communication failure", re);
            }
            
            // forcibly create a new user if the current user is
            // not anonymous
            boolean isAnonymous;
            try {
                isAnonymous = user.isAnonymous();
            } catch (ServiceUnavailableRemoteException e) {
                throw new ServiceUnavailableServletException(e);
            } catch (RemoteException e) {
                throw new ServletException("Communication failure", e);
            }
            
            if (!isAnonymous) {
                user = createUser(request, response);
            }

            // register the new user
            try {
                user.register(loginName, password, loginNameDomain);
            } catch (ServiceUnavailableRemoteException e) {
                throw new ServiceUnavailableServletException(e);
            } catch (RemoteException e) {
                throw new ServletException("Communication failure", e);
            } catch (AlreadyRegisteredException e) {
                throw new ServletException(
                        "Multiple simultaneous registrations of the same user",
                        e);
            }

            return user;
        } finally {
            logger.exiting(CLASS, "registerUser");
        }
    }

    /**
     * Returns an enumeration of all users matching the specified criteria.
     * Only users having a specified user data group and containing a specified
     * attribute with a specified value are returned.
     * 
     * @param group User data group to search, like 'publicModProfile'
     * @param attribute Attribute name to search for a value
     * @param value Value to search for
     */
    public java.util.Enumeration findUsersByAttributeValue(
            String group, String attribute, String value)
            throws ServletException, PermissionDeniedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUserByAttributeValue", new Object[] {
                    group, attribute, value });
        }

        try {
            return findUsersByAttributeValue(group, attribute, value, 
                    null);
        } catch (InvalidSessionKeyException e) {
            throw new ServletException(e);
        } finally {
            logger.exiting(CLASS, "findUserByAttributeValue");
        }
    }

    /**
     * Returns an enumeration of all users matching the specified criteria.
     * Only users having a specified user data group and containing a specified
     * attribute with a specified value are returned.
     * 
     * @param group User data group to search, like 'publicModProfile'
     * @param attribute Attribute name to search for a value
     * @param value Value to search for
     * @param caller The caller to use for permission checking purposes.
     */
    public java.util.Enumeration findUsersByAttributeValue(
            String group, String attribute, String value, Caller caller)
            throws ServletException, 
            PermissionDeniedException, InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUserByAttributeValue", new Object[] {
                    group, attribute, value, caller });
        }

        try {
            this.numCallsToFindUserByAttributeValue++;

            UserId[] userIds = getUserServer().
                    findUserIdsByAttributeValue(group, attribute, value,
                            caller);

            return new UserEnumeration(userIds);
        } catch (ServiceUnavailableRemoteException e) {
            throw new ServiceUnavailableServletException(e);
        } catch (RemoteException re) {
            throw new ServletException("Communication failure", re);
        } finally {
            logger.exiting(CLASS, "findUserByAttributeValue");
        }
    }

    protected class UserEnumeration implements Enumeration {

        protected UserId[] userIds;

        protected int index;

        UserEnumeration(UserId[] userIds) {
            this.userIds = userIds;
            index = 0;
        }

        public boolean hasMoreElements() {
            return index < userIds.length;
        }

        public Object nextElement() {
            if (index >= userIds.length) {
                throw new NoSuchElementException();
            }

            try {
                User user = getUserServer()
                        .getUserByUserId(this.userIds[index++]);
                if (user instanceof CachingUser) {
                    ((CachingUser) user).forceCacheRefresh();
                }
                return (user);
            } catch (RemoteException e) {
            } catch (CreateException e) {
            }

            return null;
        }
    }

    /**
     * Tries to set cookies on this domain as a service to cookies set on
     * some master domain.
     */
    public void setCookiesCrossDomain(HttpServletRequest request,
            HttpServletResponse response) {
        logger.entering(CLASS, "setCookiesCrossDomain");

        try {
            this.numCallsToSetCookiesCrossDomain++;

            String[] crossParams = decodeCrossParams(request.getParameter("x"));

            if (crossParams == null) {
                throw new ServletException("Bad sccd args");
            }

            UserId userId = new UserId(crossParams[0]);
            String sessionKey = crossParams[1];
            String secureSessionKey = crossParams[2];

            // read the existing cookies, userId and session keys
            Cookies cookies = new Cookies(request);

            // do a merge
            UserId oldUserId = getUserIdCookie(request, cookies);
            String oldSessionKey = getSessionKeyCookie(request, cookies);
            String oldSecureSessionKey = getSecureSessionKeyCookie(request,
                    cookies);

            if (oldUserId != null && !oldUserId.equals(userId)) {
                // old user
                User oldUser = getUserServer().getUserByUserId(oldUserId);

                // old user was anonymous, try to merge
                if (oldUser.isAnonymous()) {
                    User newUser = getUserServer().getUserByUserId(userId);
                    newUser.mergeAnonymousData(new Caller(oldUserId,
                            oldSessionKey, oldSecureSessionKey), new Caller(
                            userId, sessionKey, secureSessionKey));

                }
            }

            // update user id cookie
            setP3pHeader(request, response);

            if (userId != null) {
                setUserIdCookie(request, response, userId);
            }

            if (sessionKey != null) {
                setSessionKeyCookie(request, response, sessionKey);
            }

            if (secureSessionKey != null) {
                setSecureSessionKeyCookie(request, response, secureSessionKey);
            }
        } catch (Exception e) {
            if (this.logSetCookiesCrossDomainExceptions) {
                logException(request, e);
            }
        } finally {
            logger.exiting(CLASS, "setCookiesCrossDomain");
        }
    }

    /**
     * Creates a single string given all data.
     */
    protected String encodeCrossParams(String userIdString,
            String sessionKey,
            String secureSessionKey) {
        if (userIdString == null) {
            userIdString = "";
        }

        if (sessionKey == null) {
            sessionKey = "";
        }

        if (secureSessionKey == null) {
            secureSessionKey = "";
        }

        StringPacker packer = new StringPacker();
        packer.addString(userIdString);
        packer.addString(sessionKey);
        packer.addString(secureSessionKey);
        packer.addString(Long.toString(System.currentTimeMillis()));

        return scrambler.encode(packer.toString(), crossDomainCookieSetterKey);
    }

    /**
     * Splits a single string into pieces; empty pieces become null.
     * Throws exception if data is malformed.
     */
    protected String[] decodeCrossParams(String cipher) {
        if (cipher != null && cipher.length() != 0) {
            String clear = scrambler.decode(cipher, crossDomainCookieSetterKey);

            StringPacker packer = new StringPacker(clear);

            if (packer.size() != 4) {
                throw new IllegalArgumentException("wrong no of args");
            }

            long time;

            try {
                time = Long.parseLong(packer.stringAt(3));
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("malformed time");
            }

            long currentTime = System.currentTimeMillis();

            if (Math.abs(currentTime - time) > crossDomainCookieSetterMaxTimeDiffMillis) {
                throw new IllegalArgumentException("time diff too large");
            }

            String userIdString = packer.stringAt(0);
            String sessionKey = packer.stringAt(1);
            String secureSessionKey = packer.stringAt(2);

            String[] result = new String[3];

            if (userIdString.length() > 0) {
                result[0] = userIdString;
            } else {
                result[0] = null;
            }

            if (sessionKey.length() > 0) {
                result[1] = sessionKey;
            } else {
                result[1] = null;
            }

            if (secureSessionKey.length() > 0) {
                result[2] = secureSessionKey;
            } else {
                result[2] = null;
            }

            return result;
        } else {
            throw new IllegalArgumentException("empty cipher");
        }
    }

    /**
     * Sets master user id in this main domain.
     */
    public void storeMasterUserId(HttpServletRequest request,
            HttpServletResponse response) {
        logger.entering(CLASS, "storeMasterUserId");

        try {
            this.numCallsToStoreMasterUserId++;

            if (!this.isMasterDomain) {
                throw new IllegalArgumentException("smuid called on non-"
                        + "master domain");
            }

            String[] args = decodeStoreMasterParams(request.getParameter("x"));

            String domain = args[0];
            UserId userId = new UserId(args[1]);

            Cookies cookies = new Cookies(request);

            // if we have no user id here, adopt the given one; otherwise
            // store the mapping from the domain's user id to ours
            UserId masterUserId = getUserIdCookie(request, cookies);

            if (masterUserId == null) {
                setUserIdCookie(request, response, userId);
            } else if (!masterUserId.equals(userId)) {
                getUserServer().storeMasterUserId(domain, userId, masterUserId);
            }
        } catch (Exception e) {
            if (this.logStoreMasterUserIdExceptions) {
                logException(request, e);
            }
        } finally {
            logger.exiting(CLASS, "storeMasterUserId");
        }
    }

    /**
     * Returns the image used to signal to the master domain
     * the userId of this domain.
     */
    public String getStoreMasterUserIdHtmlString(UserId userId) {
        logger.entering(CLASS, "getStoreMasterUserIdHtmlString", userId);

        try {
            this.numCallsToGetStoreMasterUserIdHtmlString++;

            if (cookieDomain == null || storeMasterUserIdUrl == null) {
                return "";
            }

            String html = "<img width=\"1\" height=\"1\" src=\""
                    + storeMasterUserIdUrl
                    + "?x="
                    + encodeStoreMasterParams(
                            cookieDomain,
                            userId != null ? userId.getPrincipalIdString()
                                    : null)
                    + "\">";

            return html;
        } finally {
            logger.exiting(CLASS, "getStoreMasterUserIdHtmlString");
        }
    }

    /**
     * Helper method.
     */
    protected String encodeStoreMasterParams(String domain, String userIdString) {
        StringPacker packer = new StringPacker();
        packer.addString(domain);

        if (userIdString == null) {
            userIdString = "";
        }

        packer.addString(userIdString);
        packer.addString(Long.toString(System.currentTimeMillis()));

        return scrambler.encode(packer.toString(), storeMasterUserIdKey);
    }

    /**
     * Helper method.
     */
    protected String[] decodeStoreMasterParams(String cipher) {
        if (cipher == null || cipher.length() == 0) {
            throw new IllegalArgumentException("empty cipher");
        }

        String clear = scrambler.decode(cipher, storeMasterUserIdKey);

        StringPacker packer = new StringPacker(clear);

        if (packer.size() != 3) {
            throw new IllegalArgumentException("wrong no of strings");
        }

        String domain = packer.stringAt(0);

        if (domain.length() == 0) {
            throw new IllegalArgumentException("zero length domain");
        }

        String userIdString = packer.stringAt(1);

        if (userIdString.length() == 0) {
            throw new IllegalArgumentException("zero length userId");
        }

        long time;

        try {
            time = Long.parseLong(packer.stringAt(2));
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("malformed time");
        }

        long currentTime = System.currentTimeMillis();

        if (Math.abs(currentTime - time) > storeMasterUserIdMaxTimeDiffMillis) {
            throw new IllegalArgumentException("time diff too large");
        }

        String[] result = new String[2];
        result[0] = domain;
        result[1] = userIdString;

        return result;
    }

    // not logged
    public String getUserIdCookieName() {
        return userIdCookieName;
    }

    // not logged
    public String getSessionKeyCookieName() {
        return this.sessionKeyCookieName;
    }

    // not logged
    public String getSecureSessionKeyCookieName() {
        return this.secureSessionKeyCookieName;
    }

    /************************************************************* 
     * Utility methods 
     *************************************************************/

    /**
     * Reads the cookies.
     */
    protected class Cookies {

        String userIdString = null;

        String sessionKey = null;

        String secureSessionKey = null;

        String lastClientName = null;

        Cookies(HttpServletRequest request) {
            // If a cookie occurs more than once, the later one is used
            // unless its value is empty, see selectCookie.
            Cookie userIdCookie = null;
            Base64Cookie sessionKeyCookie = null;
            Base64Cookie secureSessionKeyCookie = null;
            Cookie lastClientCookie = null;

            Cookie[] cookies = request.getCookies();

            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    Cookie cookie = cookies[i];

                    String name = cookie.getName();

                    if (name.equals(userIdCookieName)) {
                        userIdCookie = selectCookie(userIdCookie, cookie, 
                                request);
                    } else if (name.equals(sessionKeyCookieName)) {
                        sessionKeyCookie = new Base64Cookie(selectCookie(
                                sessionKeyCookie, cookie, request));
                    } else if (name.equals(secureSessionKeyCookieName)) {
                        secureSessionKeyCookie = new Base64Cookie(
                                selectCookie(secureSessionKeyCookie, cookie, 
                                        request));
                    } else if (name.equals(lastClientCookieName)) {
                        lastClientCookie = selectCookie(lastClientCookie, cookie, 
                                request);
                    } else {
                        // unknown cookie, ignore it
                    }
                }
            }

            if (userIdCookie != null) {
                userIdString = userIdCookie.getValue();
            }

            if (sessionKeyCookie != null) {
                sessionKey = sessionKeyCookie.getBase64Value();
            }

            if (secureSessionKeyCookie != null) {
                secureSessionKey = secureSessionKeyCookie.getBase64Value();
            }

            if (lastClientCookie != null) {
                lastClientName = lastClientCookie.getValue();
            }

            if (logger.isLoggable(Level.FINE)) {
                String msg = "Cookies read:";

                if (userIdString != null) {
                    msg = msg + "\nuserId=" + userIdString;
                }

                if (sessionKey != null) {
                    msg = msg + "\nsessionKey=(set)";
                }

                if (secureSessionKey != null) {
                    msg = msg + "\nsecureSessionKey=(set)";
                }

                if (lastClientName != null) {
                    msg = msg + "\nlastClientName=" + lastClientName;
                }

                logger.logp(Level.FINE, CLASS, "Cookies", msg);
            }
        }

        /**
         * Selects the cookie to use among two cookies with the same name.
         * Differing values are logged and the cookie name is recorded in
         * the {@link #MULTIPLE_COOKIES_ATTRIBUTE} request attribute.
         * 
         * @param oldCookie the old cookie; may be null.
         * @param newCookie the new cookie; must not be null.
         * 
         * @return the new cookie, except if the old cookie is present and
         * the new cookie has an empty value, in which case the old cookie
         * is returned.
         */
        Cookie selectCookie(Cookie oldCookie, 
                Cookie newCookie, HttpServletRequest request) {
            Cookie preferredCookie = newCookie;
            
            if (oldCookie != null) {
                String oldValue = oldCookie.getValue();
                String newValue = newCookie.getValue();
                if (oldValue == null && oldValue == newValue || 
                        (oldValue != null && oldValue.equals(newValue))
                        ) {
                    // identical cookies, silently drop the duplicate
                } else {
                    Cookie ignoredCookie = oldCookie;
                    // if the new value is empty, use the old cookie
                    if (newValue == null || newValue.length() == 0) {
                        preferredCookie = oldCookie;
                        ignoredCookie = newCookie;
                    }
                    
                    String name = preferredCookie.getName();
                    StringBuffer msg = new StringBuffer();
                    msg.append("Multiple ");
                    msg.append(name);
                    msg.append(" cookies! Using ");
                    msg.append(toString(preferredCookie));
                    msg.append(" and ignoring ");
                    msg.append(toString(ignoredCookie));
                    logger.logp(Level.WARNING, CLASS, "selectCookie", 
                            new String(msg));
                    Object multipleCookies = request.
                            getAttribute(MULTIPLE_COOKIES_ATTRIBUTE);
                    if (!(multipleCookies instanceof Set)) {
                        multipleCookies = new HashSet();
                        request.setAttribute(MULTIPLE_COOKIES_ATTRIBUTE, 
                                multipleCookies);
                    }
                    ((Set) multipleCookies).add(name);
                }
            } // else it is the first cookie of its kind
            
            return preferredCookie;
        }
        
        /**
         * @return an informative and readable string for debug/logging purposes.
         */
        private String toString(Cookie cookie) {
            StringBuffer msg = new StringBuffer();
            String name = cookie.getName();
            boolean hideValue = name != null
                    && (name.equals(sessionKeyCookieName) || name.equals(secureSessionKeyCookieName));
            msg.append("value '");
            msg.append(hideValue ? "***" : cookie.getValue());
            msg.append("'");
            String domain = cookie.getDomain();
            String path = cookie.getPath();
            if (domain != null || path != null) {
                msg.append(" (");
                if (domain != null) {
                    msg.append("domain=");
                    msg.append(domain);
                    if (path != null) {
                        msg.append(", ");
                    }
                }
                if (path != null) {
                    msg.append("path=");
                    msg.append(path);
                }
                msg.append(")");
            }
            return new String(msg);
        }
    } // Cookies

    private Set getForbiddenLoginNamePrefixes(String forbiddenPrefixes) {
        HashSet result = new HashSet();

        if (forbiddenPrefixes != null) {
            StringTokenizer tokens = new StringTokenizer(forbiddenPrefixes, ",");

            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken().trim();

                if (token.length() > 0) {
                    result.add(token);
                }
            }
        }

        return result;
    }

    public String getStatus() throws ServletException {
        logger.entering(CLASS, "getStatus");

        try {
            StringBuffer buf = new StringBuffer();
            buf.append("UserFactory\n");
            Runtime rt = Runtime.getRuntime();
            buf.append("jvm free/total=");
            appendLong(buf, rt.freeMemory());
            buf.append('/');
            appendLong(buf, rt.totalMemory());
            buf.append("\n\n");
            buf.append("method calls:\n");

            appendIfNotZero(buf, "logException", this.numCallsToLogException);
            appendIfNotZero(buf, "createNamingContext",
                    this.numCallsToCreateNamingContext);
            appendIfNotZero(buf, "getUserByUserId",
                    this.numCallsToGetUserByUserId);
            appendIfNotZero(buf, "getUserByLoginName",
                    this.numCallsToGetUserByLoginName);
            appendIfNotZero(buf, "createUser1", this.numCallsToCreateUser1);
            appendIfNotZero(buf, "createUser2", this.numCallsToCreateUser2);
            appendIfNotZero(buf, "getUser", this.numCallsToGetUser);

            appendIfNotZero(buf, "numNullUsersCreated", this.numNullUsersCreated);

            appendIfNotZero(buf, "getLoggedInUser",
                    this.numCallsToGetLoggedInUser);
            appendIfNotZero(buf, "loginUser", this.numCallsToLoginUser);
            appendIfNotZero(buf, "getCrossHtmlString",
                    this.numCallsToGetCrossHtmlString);
            appendIfNotZero(buf, "registerUser", this.numCallsToRegisterUser);
            appendIfNotZero(buf, "findUserByAttributeValue",
                    this.numCallsToFindUserByAttributeValue);
            appendIfNotZero(buf, "setCookiesCrossDomain",
                    this.numCallsToSetCookiesCrossDomain);

            appendIfNotZero(buf, "storeMasterUserId",
                    this.numCallsToStoreMasterUserId);
            appendIfNotZero(buf, "getStoreMasterUserIdHtmlString",
                    this.numCallsToGetStoreMasterUserIdHtmlString);

            buf.append('\n');
            buf.append(getUserServer().getStatusString());

            return buf.toString();
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            logger.exiting(CLASS, "getStatus");
        }
    }

    public int getNumCallsToGetUserByUserId() {
        return numCallsToGetUserByUserId;
    }

    public int getNumCallsToGetUserByLoginName() {
        return numCallsToGetUserByLoginName;
    }
    
    public int getNumCallsToGetUser() {
        return numCallsToGetUser;
    }

    public int getNumCallsToGetLoggedInUser() {
        return numCallsToGetLoggedInUser;
    }

    protected void appendLong(StringBuffer buf, long l) {
        if (l > (1 << 30)) {
            // GB
            buf.append(Long.toString(l / (1 << 20)));
            buf.append('M');
        } else if (l > (1 << 20)) {
            // MB
            buf.append(Long.toString(l / (1 << 10)));
            buf.append('k');
        } else {
            buf.append(Long.toString(l));
        }
    }

    protected void appendIfNotZero(StringBuffer buf, String name, int value) {
        if (value > 0) {
            buf.append(name);
            buf.append('=');
            buf.append(Integer.toString(value));
            buf.append('\n');
        }
    }

    /**
     * Adds a user id cookie (and the P3P header) to the response.
     */
    public void addUserIdCookie(HttpServletRequest request,
            HttpServletResponse response, UserId userId) {
        setP3pHeader(request, response);
        setUserIdCookie(request, response, userId);
    }

    /**
     * Adds a session key cookie (and the P3P header) to the response.
     */
    public void addSessionKeyCookie(HttpServletRequest request,
            HttpServletResponse response, String sessionKey) {
        setP3pHeader(request, response);
        setSessionKeyCookie(request, response, sessionKey);
    }

    /**
     * Returns the current user if the userID is present. If not it
     * does not create a new user, but returns nulls.
     */
    public Object[] getUserIfPresent(HttpServletRequest request,
            HttpServletResponse response) throws ServletException {
        logger.entering(CLASS, "getUserIfPresent");

        UserId userId = null;

        try {
            Cookies cookies = new Cookies(request);

            userId = getUserIdCookie(request, cookies);

            if (userId == null) {
                Object[] userAndKeys = new Object[] { null, null, null };

                return userAndKeys;
            } else {
                User user = getUserServer().getUserByUserId(userId);

                String sessionKey = getSessionKeyCookie(request, cookies);
                String secureSessionKey = getSecureSessionKeyCookie(request,
                        cookies);

                checkCachingUserCache(request, cookies, response, user);
                
                Object[] userAndKeys = new Object[] { user, sessionKey,
                        secureSessionKey };
                return userAndKeys;
            }

        } catch (CreateException ce) {
            throw new ServletException("User create failed", ce);
        } catch (RemoteException e) {
            try {
                if (userId != null) {
                    User fuser = new FailingUser(userId,
                            "failed communicating with user server");
                    Object[] userAndKeys = new Object[] { fuser, null, null };
                    return userAndKeys;
                } else {
                    Object[] userAndKeys = new Object[] { null, null, null };
                    return userAndKeys;
                }
            } catch (Exception e2) {
                throw new ServletException("Null user create failed", e2);
            }
        } finally {
            logger.exiting(CLASS, "getUserIfPresent");
        }
    }

    /**
     * Returns the user and the caller if a user id is present, without
     * creating a new user. The user and caller are stored in the request
     * scope as USER_ATTRIBUTE and CALLER_ATTRIBUTE.
     * 
     * @return the user and the caller; both are null if no user is present.
     */
    public Object[] getUserAndCallerIfPresent(
            HttpServletRequest request, HttpServletResponse response) 
    throws ServletException {
        User user = (User) request.getAttribute(USER_ATTRIBUTE);
        Caller caller = (Caller) request.getAttribute(CALLER_ATTRIBUTE);
        
        if (user == null || caller == null) {
            Object[] result = getUserIfPresent(request, response);

            user = (User) result[0];
            caller = null;
            
            // user is null if not present
            if (user != null) {
                String sessionKey = (String) result[1];
                String secureSessionKey = (String) result[2];
                    
                caller = storeUserAndCallerInRequestScope(request, user, sessionKey,
                        secureSessionKey);
                
                shallowSessionKeyValidation(request, response, caller);
            }
        }

        return new Object[] { user, caller };
    }

    public DescriptiveManagedBean getUserFactoryBean() {
        return new StandardDescriptiveManagedBean(UserFactoryMBean.class, 
                this, DetailLevel.INFO, "UserServer", "UserFactory");
    }

    protected void setP3pHeader(HttpServletRequest request,
            HttpServletResponse response) {
        if (this.p3pHeader != null &&
                request.getAttribute("_p3pHeaderAdded") == null) {
            if (!response.isCommitted()) {
                response.setHeader("P3P", this.p3pHeader);
            } else {
                logger.logp(Level.FINE, CLASS, "setP3pHeader",
                    "can't set header since response is committed");
            }
            request.setAttribute("_p3pHeaderAdded", "true");
        }
    }

    protected UserId getUserIdCookie(HttpServletRequest request,
                                      Cookies cookies) {
        UserId userId = (UserId)  request.getAttribute("_userIdCookieAdded");
        if (userId != null) {
            return userId;
        }
        
        String uid = descrambleUserId(cookies.userIdString);
        if (uid != null) {
            return new UserId(uid);
        }

        return null;
    }

    protected void setUserIdCookie(HttpServletRequest request,
                                    HttpServletResponse response,
                                    UserId userId) {
        if (userId != null) {
            String scrambled = scrambleUserId(userId.getPrincipalIdString());

            if (!response.isCommitted()) {
                response.addCookie(createUserIdCookie(scrambled));
            } else {
                logger.logp(Level.FINE, CLASS, "setUserIdCookie",
                    "can't set cookie since response is committed");
            }
            // also write the user ID to the request scope, making it
            // readable later in the same request
            request.setAttribute("_userIdCookieAdded", userId);
        }
    }

    protected String getSessionKeyCookie(HttpServletRequest request,
            Cookies cookies) {
        String sessionKey = (String) request.getAttribute("_sessionKeyCookieAdded");
        if (sessionKey != null) {
            return NULL_MARKER.equals(sessionKey) ? null : sessionKey;
        }
        return cookies.sessionKey;
    }

    protected void setSessionKeyCookie(HttpServletRequest request,
            HttpServletResponse response,
            String sessionKey) {
        if (sessionKey != null) {
            if (!response.isCommitted()) {
                response.addCookie(createSessionKeyCookie(sessionKey));
            } else {
                logger.logp(Level.WARNING, CLASS, "setSessionKeyCookie", "can't set cookie since response is committed");
            }
            request.setAttribute("_sessionKeyCookieAdded", sessionKey);
        }
    }

    protected void unsetSessionKeyCookie(HttpServletRequest request,
            HttpServletResponse response) {
        if (response != null && !response.isCommitted()) {
            response.addCookie(createSessionKeyRemovalCookie());
        }

        request.setAttribute("_sessionKeyCookieAdded", NULL_MARKER);
    }

    protected String getSecureSessionKeyCookie(HttpServletRequest request,
            Cookies cookies) {
        String secureSessionKey = (String) request.getAttribute("_secureSessionKeyCookieAdded");
        if (secureSessionKey != null) {
            return secureSessionKey;
        }

        return cookies.secureSessionKey;
    }

    protected void setSecureSessionKeyCookie(HttpServletRequest request,
            HttpServletResponse response,
            String secureSessionKey) {
        if (secureSessionKey != null) {
            if (!response.isCommitted()) {
                response.addCookie(createSecureSessionKeyCookie(secureSessionKey));
            } else {
                logger.logp(Level.FINE, CLASS, "setSecureSessionKeyCookie",
                    "can't set cookie since response is committed");
            }
            request.setAttribute("_secureSessionKeyCookieAdded", secureSessionKey);
        }
    }

    protected String getLastClientNameCookie(HttpServletRequest request,
            Cookies cookies) {
        String lastClientName = (String) request.getAttribute("_lastClientNameCookieAdded");
        if (lastClientName != null) {
            return lastClientName;
        }
        return cookies.lastClientName;
    }

    protected void setLastClientNameCookie(HttpServletRequest request,
            HttpServletResponse response,
            String lastClientName) {
        if (lastClientName != null) {
            if (!response.isCommitted()) {
                response.addCookie(createLastClientNameCookie(lastClientName));
            } else {
                logger.logp(Level.FINE, CLASS, "setLastClientNameCookie",
                    "can't set cookie since response is committed");
            }
            request.setAttribute("_lastClientNameCookieAdded", lastClientName);
        }
    }

    protected String scrambleUserId(String userIdString) {
        if (userIdString == null || userIdScramblerKey == null) {
            return userIdString;
        }

        try {
            return scrambler.encodeHexWithoutIv(userIdString, userIdScramblerKey);
        } catch (IllegalArgumentException e) {
            return userIdString;
        }
    }

    protected String descrambleUserId(String userIdString) {
        if (userIdString == null || userIdScramblerKey == null) {
            return userIdString;
        }

        try {
            return scrambler.decodeHexWithoutIv(userIdString, userIdScramblerKey);
        } catch (IllegalArgumentException e) {
            return userIdString;
        }
    }

    protected Cookie createUserIdCookie(String userIdString) {
        Cookie cookie = new Cookie(userIdCookieName, userIdString);
        cookie.setVersion(cookieVersion);
        cookie.setPath(cookiePath);

        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }

        cookie.setMaxAge(this.userIdCookieMaxAge);

        return cookie;
    }

    protected Cookie createSessionKeyCookie(String sessionKey) {
        Cookie cookie = new Base64Cookie(sessionKeyCookieName, sessionKey);
        cookie.setVersion(cookieVersion);
        cookie.setPath(cookiePath);

        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }

        return cookie;
    }

    protected Cookie createSessionKeyRemovalCookie() {
        Cookie cookie = new Cookie(sessionKeyCookieName, "");
        cookie.setVersion(cookieVersion);
        cookie.setPath(cookiePath);

        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }

        cookie.setMaxAge(0);

        return cookie;
    }

    protected Cookie createSecureSessionKeyCookie(String secureSessionKey) {
        Cookie cookie = new Base64Cookie(secureSessionKeyCookieName,
                secureSessionKey);
        cookie.setVersion(cookieVersion);
        cookie.setSecure(true);
        cookie.setPath(cookiePath);

        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }

        return cookie;
    }

    protected Cookie createLastClientNameCookie(String lastClientName) {
        Cookie cookie = new Cookie(lastClientCookieName, getClientName());
        cookie.setVersion(cookieVersion);
        cookie.setPath(cookiePath);

        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }

        return cookie;
    }

    /**
     * Returns which cookies that when read in the request were identified to
     * have multiple instances, and thus ambiguous values, i.e. the request was
     * not stable. This information might be of interest, for example as a part
     * of a report generated upon login failure.
     * 
     * @return a String with comma separated names of the ambiguous cookies, or
     *      null if no multiple cookies occur.
     */
    public String getMultipleCookies(HttpServletRequest request) {
        // first retrieve the set which will only occur if there is a problem
        Object multipleCookiesSet = request.
                getAttribute(MULTIPLE_COOKIES_ATTRIBUTE);
        
        if (multipleCookiesSet instanceof Set) {
            StringBuffer multipleCookies = new StringBuffer();
            Iterator iterator = ((Set) multipleCookiesSet).iterator();
            
            while (iterator.hasNext()) {
                multipleCookies.append(iterator.next().toString());
                
                // append separator if more cookies
                if (iterator.hasNext()) {
                    multipleCookies.append(", ");
                }
            }
            
            return new String(multipleCookies);
        } else {
            return null;
        }
    }

    /**
     * Stores the user and a caller built from its user id and the given
     * session keys as request attributes.
     *
     * @return the caller.
     */
    private Caller storeUserAndCallerInRequestScope(HttpServletRequest request,
            User user, String sessionKey, String secureSessionKey) throws ServletException {
        UserId userId;
        try {
            userId = user.getUserId();
        } catch (ServiceUnavailableRemoteException e) {
            throw new ServiceUnavailableServletException(e);
        } catch (RemoteException e) {
            throw new ServletException(e);
        }
        
        Caller caller = new Caller(userId, sessionKey, secureSessionKey);
        request.setAttribute(USER_ATTRIBUTE, user);
        request.setAttribute(CALLER_ATTRIBUTE, caller);
        
        return caller;
    }
    
    private void shallowSessionKeyValidation(HttpServletRequest request,
            HttpServletResponse response, Caller caller) {
        if (caller.getSessionKey() != null && 
                !caller.validateSessionKey(UserSecurityConstants.staticSecret)) {
            caller.invalidateSessionKeys();
                    
            unsetSessionKeyCookie(request, response);
        }
    }
}
