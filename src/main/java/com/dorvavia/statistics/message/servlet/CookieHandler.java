package com.dorvavia.statistics.message.servlet;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.IdGenerator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for cookie handlers. Singleton: only a single
 * instance gets set using {@link #setDefaultCookieHandler} and
 * found with {@link #getDefaultCookieHandler} within a single JVM.
 *
 */
@PublicApi
public abstract class CookieHandler
{
    protected static final String CLASS = CookieHandler.class.getName();
    protected static final Logger LOG = LogUtil.getLog();

    /**
     * 365 * 24 * 3600 = 31,536,000 seconds, well within int range.
     */
    private static final int ONE_YEAR_IN_SECONDS = 365 * 24 * 3600;

    /**
     * The default cookie handler
     */
    private static CookieHandler defaultCookieHandler;

    protected String clientName;
    protected String clientSecret;
    protected String userIdCookieDomain;
    protected String userIdField;
    protected String newUserFlagField;
    protected IdGenerator idGenerator;
    protected boolean usePersistentCookies;

    /**
     * The name of the user id cookie.
     */
    private String userIdCookieName;

    /**
     * Names of the tmp session and tmp persistent user id cookies
     * (used depending on usePersistentCookies).
     */
    private String userIdTmpSessionCookieName;
    private String userIdTmpPersistentCookieName;

    /**
     * Getter and setter both lock the class, so a handler set in one thread is visible to others.
     * There is one handler per JVM.
     */
    public synchronized static CookieHandler getDefaultCookieHandler()
    {
        return defaultCookieHandler;
    }

    public synchronized static void setDefaultCookieHandler(
        CookieHandler handler)
    {
        LOG.entering(CLASS, "setDefaultCookieHandler", new Object[] { handler });

        defaultCookieHandler = handler;

        LOG.exiting(CLASS, "setDefaultCookieHandler");
    }

    /**
     * Tmp names are prefixes on the main name; for example "uid" gives "tmpSessionuid" and
     * "tmpPersistentuid". A null name clears all three, which turns getAndSetUserIdCookies into a
     * no-op.
     */
    protected void setUserIdCookieName(String userIdCookieName)
    {
        this.userIdCookieName = userIdCookieName;

        if (userIdCookieName != null) {
            this.userIdTmpSessionCookieName = "tmpSession" + userIdCookieName;
            this.userIdTmpPersistentCookieName = "tmpPersistent" +
                    userIdCookieName;
        } else {
            this.userIdTmpSessionCookieName = null;
            this.userIdTmpPersistentCookieName = null;
        }
    }

    /**
     * Does nothing unless both an id generator and a cookie name are set. Status is "per" for the
     * main or tmp persistent cookie, "ses" for the tmp session cookie, and "new" when the id is
     * generated here.
     */
    public void getAndSetUserIdCookies(LogMsgBase msg,
        HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (idGenerator != null && userIdCookieName != null) {
            Cookie cookie = cleanupOldCookiesAndGetUserIdCookie(request, response);
            String userId;
            String userIdStatus;

            if (cookie != null) {
                userId = cookie.getValue();

                if (!cookie.getName().equals(userIdTmpSessionCookieName)) {
                    userIdStatus = "per"; // persistent
                } else {
                    userIdStatus = "ses"; // session
                }
            } else { // no user id cookie set
                userId = idGenerator.createId();
                userIdStatus = "new";

                if (usePersistentCookies) {
                    /*
                     * Send tmp persistent cookie
                     */
                    cookie = createTmpPersistentCookie(userId, ONE_YEAR_IN_SECONDS);
                } else {
                    /*
                     * Send tmp session cookie
                     */
                    cookie = createTmpSessionCookie(userId, -1);
                }

                // Only a tmp cookie is ever written. The main cookie name is read here but never
                // set by this class.
                response.addCookie(cookie);
            }

            // The status field is written whenever ids are handled. Id and new-user flag ("1" for
            // new, "0" otherwise) are written only when the cookie had a value.
            msg.setFieldInternal(userIdField + "_status", userIdStatus);

            if (userId != null) {
                msg.setFieldInternal(userIdField, userId);

                String newUserFlag = "new".equals(userIdStatus) ? "1" : "0";

                msg.setFieldInternal(newUserFlagField, newUserFlag);
            }
        }
    }

    public String toString()
    {
        return "[CookieHandler: cookieName=" + userIdCookieName
                + ", cookieDomain=" + this.userIdCookieDomain
                + ", idField=" + userIdField + ", flagField="
                + newUserFlagField + "]";
    }

    protected void createIdGenerator(String clientName, String clientSecret)
    {
        this.idGenerator = new IdGenerator(clientName, clientSecret);
    }

    /**
     * Precedence is main, then tmp persistent, then tmp session. A tmp cookie seen together with a
     * higher one is expired in the response and not returned. Returns null when the request has no
     * cookies.
     */
    private Cookie cleanupOldCookiesAndGetUserIdCookie(
        HttpServletRequest request, HttpServletResponse response)
    {
        Cookie[] cookies = request.getCookies();

        if (cookies != null) {
            Cookie mainCookie = null;
            Cookie tmpSessionCookie = null;
            Cookie tmpPersistentCookie = null;

            for (Cookie cookie : cookies) {

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine(cookie + ", " + cookie.getName() + ", "
                            + cookie.getDomain() + ", " + cookie.getMaxAge()
                            + ", " + cookie.getPath());
                }
                String cookieName = cookie.getName();

                // Names are compared exactly. If a name repeats, the last cookie with that name
                // wins.
                if (cookieName.equals(userIdCookieName)) {
                    mainCookie = cookie;
                } else if (cookieName.equals(userIdTmpPersistentCookieName)) {
                    tmpPersistentCookie = cookie;
                } else if (cookieName.equals(userIdTmpSessionCookieName)) {
                    tmpSessionCookie = cookie;
                }
            }

            // Expiring sends the same name with an empty value and max age 0.
            if (tmpSessionCookie != null) {
                if (tmpPersistentCookie == null && mainCookie == null) {
                    /*
                     * Use the tmp session cookie as user id cookie.
                     */
                    return tmpSessionCookie;
                } else {
                    /*
                     * Cleanup tmp session cookie.
                     */
                    response.addCookie(createTmpSessionCookie("", 0));
                }
            }

            if (tmpPersistentCookie != null) {
                if (mainCookie == null) {
                    /*
                     * Use the tmp persistent cookie as user id cookie.
                     */
                    return tmpPersistentCookie;
                } else {
                    /*
                     * Cleanup tmp persistent cookie.
                     */
                    response.addCookie(createTmpPersistentCookie("", 0));
                }
            }

            return mainCookie;
        }

        return null;
    }

    /**
     * Creates a tmp persistent cookie. These cookies are only stored for a
     * limited amount of time.
     *
     * @param maxAge in seconds
     */
    private Cookie createTmpPersistentCookie(String value, int maxAge)
    {
        Cookie cookie = new Cookie(userIdTmpPersistentCookieName, value);
        cookie.setMaxAge(maxAge);
        return setGenericCookieProperties(cookie);
    }

    /**
     * Creates a tmp session cookie. These cookies stores for the browser
     * session
     *
     * @param maxAge in seconds
     */
    private Cookie createTmpSessionCookie(String value, int maxAge)
    {
        Cookie cookie = new Cookie(userIdTmpSessionCookieName, value);
        cookie.setMaxAge(maxAge);
        return setGenericCookieProperties(cookie);
    }

    private Cookie setGenericCookieProperties(Cookie cookie)
    {
        // Every cookie, whether set or expired, gets path "/" and the configured domain. A browser
        // only replaces a cookie when name, path and domain match.
        cookie.setPath("/");

        if (this.userIdCookieDomain != null) {
            cookie.setDomain(this.userIdCookieDomain);
        }

        return cookie;
    }
}
