/*
 * Records and checks per-poll locks in one of two places: a cookie named "fd_" plus the poll id,
 * or a persistent user attribute in group "poll". It also checks the Referer header against an
 * optional regex. A separate check cookie carries the current time, encoded as Base64 and wrapped
 * in random digits. encodeCookie and decodeCookie share a fixed digit layout that getRandomNumber
 * keeps by producing only single digits. Both cookie-writing paths go through setCookie, which
 * sets a one-year lifetime and path "/" and refuses to write to a committed response.
 */
package com.dorvavia.poll;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.servlet.Base64Cookie;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.util.Base64;
import com.dorvavia.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public class FraudDetector
{

    private final static String CLASS = FraudDetector.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Attribute group for per-user locks; the poll id is the key inside this group.
     */
    private static final String POLL_GROUP = "poll";

    /**
     * One generator shared by every encodeCookie call through getRandomNumber.
     */
    protected static final Random random = new Random();

    public static boolean isLocked(HttpServletRequest request, String pollId) throws CMException
    {
        boolean isLocked = false;
        // Cookie
        isLocked = isCookieSet(request, getCookieName(pollId));
        logger.logp(Level.FINEST, CLASS, "isLocked", "returns: " + isLocked);
        return isLocked;
    }

    public static boolean isLocked(User user, Caller caller, String pollId) throws CMException, PermissionDeniedException, InvalidSessionKeyException, PermissionDeniedException, RemoteException
    {
        boolean isLocked = false;
        if (user == null)
        {
            throw new NullPointerException("No user");
        }

        // Locked when any value exists under group "poll" and key pollId; setLock(User, ...)
        // stores the poll id itself there.
        isLocked = (user.getPersistent(POLL_GROUP, pollId, caller) != null);
        logger.logp(Level.FINEST, CLASS, "isLocked", "returns: " + isLocked + " for user " + user.getUserId() + "");
        return isLocked;
    }

    /**
     * An empty or missing Referer is rejected even when no pattern is given, and a null pattern
     * accepts any non-empty referrer. String.matches needs the whole header to match, so pattern
     * ".*poll.*" accepts any header containing "poll", while "poll" accepts only the exact header
     * "poll".
     */
    public static boolean isValidReferrer(HttpServletRequest request, String requiredReferrer)
    {
        String referrerHeader = request.getHeader("Referer");
        boolean retVal;
        if (StringUtil.isEmpty(referrerHeader))
        {
            retVal = false;
        }
        else if (requiredReferrer == null)
        {
            retVal = true;
        }
        else
        {
            retVal = referrerHeader.matches(requiredReferrer);
        }
        logger.logp(Level.FINEST, CLASS, "isValidReferrer", "returns: " + retVal + " for referrer " + referrerHeader);
        return retVal;
    }

    public static void setLock(HttpServletRequest request, HttpServletResponse response, String pollId) throws CMException
    {
        try
        {
            // Set cookie
            String cookieName = getCookieName(pollId);
            Cookie cookie = new Cookie(cookieName, "locked");
            // Not forced, so an existing lock cookie is not re-sent and keeps its first expiry; a
            // committed response surfaces as the CMException caught below and is only logged.
            setCookie(request, response, cookie, false);
        }
        catch (CMException e)
        {
            logger.logp(Level.WARNING, CLASS, "setLock", "Cannot set cookie due to exception", e);
        }
    }

    /**
     * Any exception, including the NullPointerException from a null user, is logged as a warning
     * and not rethrown, so the caller cannot tell whether the lock was stored.
     */
    public static void setLock(User user, Caller caller, String pollId)
    {
        try
        {
            // Set user attribute
            user.setPersistent(POLL_GROUP, pollId, pollId, caller);
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "setLock", "Cannot set user attribute due to exception", e);
        }
    }

    public static void setCookiesEnabledCheckCookie(HttpServletRequest request, HttpServletResponse response,
            long currentTime)
    {
        try
        {
            // Set cookie
            String cookieName = getCookiesEnableCheckCookieName();
            // The value is encodeCookie(currentTime), which decodeCookie turns back into the same
            // number.
            Base64Cookie cookie = new Base64Cookie(cookieName, encodeCookie(
                    currentTime));
            // Forced, so each call rewrites the cookie with the new timestamp and a fresh one-year
            // lifetime.
            setCookie(request, response, cookie, true);
        }
        catch (CMException e)
        {
            logger.logp(Level.WARNING, CLASS, "setCookiesEnabledCheckCookie", "Cannot set cookie due to exception", e);
        }
    }

    /**
     * True only when the browser sent back a check cookie written earlier by
     * setCookiesEnabledCheckCookie.
     */
    public static boolean isCookiesEnabled(HttpServletRequest request) throws CMException
    {
        return getCookiesEnabledCheckCookie(request) != null;
    }

    public static String getCookiesEnabledCheckCookie(HttpServletRequest request) throws CMException
    {
        String cookieName = getCookiesEnableCheckCookieName();
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                Cookie cookie = cookies[i];
                if (cookie.getName().equals(cookieName))
                {
                    Base64Cookie base64Cookie = new Base64Cookie(cookie);
                    // The first cookie with the name wins; null below means the request carried no
                    // such cookie.
                    return base64Cookie.getBase64Value();
                }
            }
        }

        return null;
    }

    private static boolean isCookieSet(HttpServletRequest request, String cookieName) throws CMException
    {
        boolean isSet = false;
        // The servlet API returns null, not an empty array, when the request has no cookies.
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                if (cookieName.equals(cookies[i].getName()))
                {
                    isSet = true;
                    break;
                }
            }
        }
        logger.logp(Level.FINEST, CLASS, "isCookieSet", "Checking cookie: " + cookieName + " isSet: " + isSet);
        return isSet;
    }

    private static void setCookie(HttpServletRequest request, HttpServletResponse response, Cookie cookie, boolean forceCookie) throws CMException
    {
        String cookieName = cookie.getName();
        // Unless forced, a cookie the request already carries is not written again.
        if (forceCookie || !isCookieSet(request, cookieName))
        {
            // 60 * 60 * 24 * 365 = 31,536,000 seconds; path "/" makes the browser send it for
            // every path on the host.
            int maxAge = 60 * 60 * 24 * 365; // 1 year in seconds
            String cookiePath = "/";
            cookie.setMaxAge(maxAge);
            cookie.setPath(cookiePath);
            // Headers of a committed response are already sent, so this raises a CMException; both
            // public callers catch it and log a warning.
            if (response.isCommitted())
            {
                throw new CMException("Cannot set cookie: " + cookieName + " - response is committed");
            }
            response.addCookie(cookie);
            logger.logp(Level.FINER, CLASS, "setCookie", "Setting cookie: " + cookieName + " maxAge: " + maxAge);
        }
        else
        {
            logger.logp(Level.FINE, CLASS, "setCookie", "Cookie: " + cookieName + " is already set.");
        }
    }

    private static String getCookieName(String pollId) throws CMException
    {
        // For example, poll id "42" gives "fd_42".
        return "fd_" + pollId;
    }

    private static String getCookiesEnableCheckCookieName() throws CMException
    {
        return "fd_cookieCheck";
    }

    /**
     * Reverses encodeCookie and throws IllegalStateException when the decoded text is shorter than
     * 15 characters.
     */
    public static long decodeCookie(String cookieStr)
    {
        String value = "";
        try
        {
            byte[] cookieBytes = cookieStr.getBytes("ISO-8859-1");
            value = new String(Base64.decode(cookieBytes, 0, cookieBytes.length));
        }
        catch (UnsupportedEncodingException ignore)
        {
        }
        //
        // Reject values too short to hold the padding digits and a timestamp.
        //
        if (value.length() < 8 + 7)
        {
            throw new IllegalStateException("invalid cookie");
        }
        // Position 2 holds the padding count written by encodeCookie. The timestamp follows that
        // many padding digits and stops before the two trailing digits. Example: "47" + "2" + "81"
        // + "1234567890123" + "06" gives count 2 and substring(5, 18) = "1234567890123".
        int index = StringUtil.toInt(value.substring(2, 3), 0);
        String ret = value.substring(3 + index, value.length() - 2);
        long timestamp = StringUtil.toLong(ret, 0);
        return timestamp;
        
    }

    /**
     * Builds two random digits, a padding count, that many random digits, the decimal time and two
     * more random digits, then Base64-encodes the result.
     */
    protected static String encodeCookie(long currentTime)
    {
        String value = "";
        StringBuffer buf = new StringBuffer();
        //
        // Prepend with 2 random numbers
        //
        buf.append(getRandomNumber());
        buf.append(getRandomNumber());

        String currentTimeStr = String.valueOf(currentTime);

        //
        // Number of random padding digits that follow
        //
        int index = getRandomNumber();
        // The count is itself one digit, so decodeCookie can find it at fixed position 2.
        buf.append(index);

        //
        // Put lots of random numbers as index
        //
        for (int i = 0; i < index; i++)
        {
            buf.append(getRandomNumber());
        }

        //
        // The timestamp
        //
        buf.append(currentTimeStr);

        //
        // Two more random numbers at the end
        //
        buf.append(getRandomNumber());

        buf.append(getRandomNumber());

        try
        {
            // Every character here is an ASCII digit, so ISO-8859-1 gives one byte per character.
            value = new String(Base64.encodeBytes(buf.toString().getBytes("ISO-8859-1")));
        }
        catch (UnsupportedEncodingException ignore)
        {
        }
        return value;
    }

    protected static int getRandomNumber()
    {
        // nextInt(9) yields 0 to 8, always one character, which the fixed positions in
        // decodeCookie rely on.
        return random.nextInt(9);
    }
}
