/*
 * Parses one Set-Cookie style header value into a servlet Cookie. The first semicolon-separated
 * token gives the cookie's name and value, and each later token may set one attribute: Secure,
 * Comment, Domain, Max-Age, Path, Version or Expires. Numbers or dates that fail to parse are
 * logged at FINER and skipped, so they never abort the cookie. The only shared state is the date
 * format used for Expires.
 */
package com.dorvavia.html.linkrewriter.impl;

import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;

public class CookieUtil {
    protected final static String CLASS = CookieUtil.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Expires values must match this exact pattern; any other date layout fails to parse and that
     * attribute is ignored.
     */
    private final static ThreadLocalDateFormat DATE_FORMAT =
            TimeUtil.getDateFormatUTC("EEE, dd-MMM-yyyy HH:mm:ss z");

    /**
     * Returns null for a null header, a header with no tokens, or a first token without '=';
     * otherwise it returns a cookie, even if every attribute after the first token was unusable.
     */
    public static Cookie getCookieFromHeaderValue(String httpHeaderValue) {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS, "getCookieFromHeaderValue", httpHeaderValue);
        }

        if (httpHeaderValue == null) {
            return null;
        }

        // StringTokenizer skips empty tokens, so ";;a=b" still yields "a=b" as the first token; a
        // ';' inside a quoted value also splits there.
        StringTokenizer tokenizer = new StringTokenizer(httpHeaderValue, ";");

        // True for an empty string or one made only of semicolons.
        if (!tokenizer.hasMoreTokens()) {
            return null;
        }

        String token = tokenizer.nextToken();
        // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
        int index = token.indexOf('=');

        if (index < 0) {
            return null;
        }

        String name = token.substring(0, index).trim();
        String value = token.substring(index + 1).trim();
        Cookie cookie = new Cookie(name, value);

        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                    "Creating cookie", new Object[] { name, value } );
        }

        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            index = token.indexOf('=');

            // A token without '=' counts only if it trims to "Secure", in any case; other bare
            // tokens match neither branch and are dropped without a log line.
            if (index < 0 && token.trim().equalsIgnoreCase("Secure")) {
                logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                        "cookie.setSecure(true)");
                cookie.setSecure(true);
            } else if (index >= 0) {
                name = token.substring(0, index).trim();
                value = token.substring(index + 1).trim();

                // Names match case-insensitively and are applied in order, so a repeated attribute
                // keeps its last value; Max-Age and Expires both set the max age, so whichever
                // comes later wins.
                if (name.equalsIgnoreCase("Comment")) {
                    logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                            "cookie.setComment(" + value + ")");
                    cookie.setComment(value);
                } else if (name.equalsIgnoreCase("Domain")) {
                    logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                            "cookie.setDomain(" + value + ")");
                    cookie.setDomain(value);
                } else if (name.equalsIgnoreCase("Max-Age")) {
                    try {
                        // If parseInt throws, for example on "abc", the setter is never reached
                        // and any earlier max age is kept.
                        cookie.setMaxAge(Integer.parseInt(value));
                        logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                                "cookie.setMaxAge(" + value + ")");
                    } catch (NumberFormatException e) {
                        logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                                "Non integer value for Max-Age: " + value);
                    }
                } else if (name.equalsIgnoreCase("Path")) {
                    logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                            "cookie.setPath(" + value + ")");
                    cookie.setPath(value);
                } else if (name.equalsIgnoreCase("Version")) {
                    try {
                        cookie.setVersion(Integer.parseInt(value));
                        logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                                "cookie.setVersion(" + value + ")");
                    } catch (NumberFormatException e) {
                        logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                                "Non integer value for Version: " + value);
                    }
                } else if (name.equalsIgnoreCase("Expires")) {
                    try {
                        // The parse uses the format instance returned for the calling thread.
                        Date date = DATE_FORMAT.get().parse(value);

                        logger.logp(Level.FINEST, CLASS, "getCookieFromHeaderValue",
                                "Parsed " + date);

                        // Converts to seconds from now, truncated. An expiry 90500 ms ahead gives
                        // 90, and a past date gives 0 so the cookie is deleted.
                        int maxAge = (int) Math.max((date.getTime()
                                - System.currentTimeMillis()) / 1000, 0);

                        cookie.setMaxAge(maxAge);
                        logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                                "cookie.setMaxAge(" + maxAge + ")");
                    } catch (ParseException e) {
                        logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                                "Unparsable expire date: " + value);
                    }
                } else {
                    logger.logp(Level.FINER, CLASS, "getCookieFromHeaderValue",
                            "Unknown attribute: " + name);
                }
            }
        }

        // Attributes are applied directly to the cookie built from the first token.
        return cookie;
    }

}
