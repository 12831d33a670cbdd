/*
 * Cookie that meters free article views. Its value is a "firstAccessMillis|freeClicks|id1:id2:..."
 * triplet. hasAccess reads the triplet to decide, and grantClickAccess records a new article id
 * and rewrites it. The constructors either start an empty cookie or rebuild one from a request,
 * setting max-age to what remains of the metered period counted from the first access.
 */
package com.dorvavia.paywall.cookie;

import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class MeteredCookie extends PaywallCookie {
    private static final Logger LOG = Logger.getLogger(MeteredCookie.class.getName());
    private static final int DAY_IN_SECONDS = 60 * 60 * 24;

    private int numberOfFreeClicks;

    /**
     * Create a new, empty MeteredCookie
     */
    public MeteredCookie(String name, int meteredPeriodInDays, int numberOfFreeClicks) {
        super(name);
        // Max-age runs the full period, e.g. 30 days gives 2,592,000 seconds; the value stays
        // empty until the first grant.
        setMaxAge(meteredPeriodInDays * DAY_IN_SECONDS);
        this.numberOfFreeClicks = numberOfFreeClicks;
    }

    /**
     * Create a MeteredCookie from an existing Cookie
     */
    public MeteredCookie(String name, String value, int meteredPeriodInDays) {
        // Takes the limit from the second field, so the value needs at least two "|"-separated
        // parts.
        this(name, value, meteredPeriodInDays, Integer.parseInt(value.split("\\|")[1]));
    }

    /**
     * Create a MeteredCookie from an existing Cookie, using the configured number of free clicks
     */
    public MeteredCookie(String name, String value, int meteredPeriodInDays, int numberOfFreeClicks) {
        super(name);

        String[] meteredCookieValues = value.split("\\|");
        this.numberOfFreeClicks = numberOfFreeClicks;
        // The first field must parse as a long; a 30-day period of 2,592,000,000 ms with 10 days
        // already passed leaves 1,728,000 seconds.
        setMaxAge(getExpiryTime(meteredCookieValues[0], meteredPeriodInDays * 86400000L));
        setValue(value);
    }

    public boolean hasAccess(String newContentId) {
        String accessedArticlesString = "";
        String meteredCookieValue = this.getValue();
        meteredCookieValue = meteredCookieValue != null ? meteredCookieValue : "";
        String[] meteredCookieValues = meteredCookieValue.split("\\|");

        // A value that does not split into exactly three fields counts as no articles read.
        if (meteredCookieValues.length == 3) {
            accessedArticlesString = meteredCookieValues[2];
        }
        String accessedArticles[] = !accessedArticlesString.isEmpty() ? accessedArticlesString.split(":") : new String[0];

        // With limit 3 and ids a:b:c, "b" passes because it is already listed, and "d" does not.
        return (accessedArticles.length < numberOfFreeClicks) || (Arrays.asList(accessedArticles).contains(newContentId));
    }

    /***
     * Registers that a new article has been accessed using the metered function and
     * updates the cookie value (the <first access time>|<number of allowed clicks>|<accessed articles> triplet)
     */
    public boolean grantClickAccess(String newContentId) {

        String meteredCookieValue = this.getValue();
        meteredCookieValue = meteredCookieValue != null ? meteredCookieValue : "";
        String[] meteredCookieValues = meteredCookieValue.split("\\|");

        String accessTime = "";
        String accessedArticlesString = "";
        if (meteredCookieValues.length == 3) {
            accessTime = meteredCookieValues[0];
            accessedArticlesString = meteredCookieValues[2];
        }

        String accessedArticles[] = !accessedArticlesString.isEmpty() ? accessedArticlesString.split(":") : new String[0];

        if (accessedArticles.length >= numberOfFreeClicks && !Arrays.asList(accessedArticles).contains(newContentId)) {
            return false;
        }

        // An id already listed returns true without rewriting the value or max-age.
        if (!Arrays.asList(accessedArticles).contains(newContentId)) {
            accessedArticles = Arrays.copyOf(accessedArticles, accessedArticles.length + 1);
            accessedArticles[accessedArticles.length - 1] = newContentId;

            // The first access time is carried over, so the period stays anchored to the first
            // metered article; an empty cookie granted "a" with limit 3 becomes "<now>|3|a".
            long oldMaxAge = readMeteredAccessTime(accessTime);
            setValue(oldMaxAge + "|" + numberOfFreeClicks + "|" + StringUtils.join(accessedArticles, ":"));
        }
        return true;
    }


    private long readMeteredAccessTime(String accessTimeString) {
        long currentAccessTime = new Date().getTime();

        // Empty means there was no earlier access; an unparsable time is logged and also replaced
        // by now.
        if (accessTimeString.isEmpty()) {
            return currentAccessTime;
        }

        try {
            return Long.parseLong(accessTimeString);
        } catch (NumberFormatException nfe) {
            LOG.log(Level.WARNING, "Unable to parse cookie value " + accessTimeString + " as long.", nfe);
            return currentAccessTime;
        }
    }


    private int getExpiryTime(String oldMaxAgeString, long meteredPeriod) {
        long oldMaxAge = Long.parseLong(oldMaxAgeString);
        long passedTime = new Date().getTime() - oldMaxAge;
        long newMaxAge = (meteredPeriod - passedTime) / 1000;

        // A remainder outside the int range cannot serve as a max-age, so session expiry is used
        // instead.
        if (newMaxAge != (int)newMaxAge) {
            LOG.log(Level.WARNING, "Invalid value of new expiry time: " + newMaxAge + " cookie will get session expiry time.");
            return SESSION_COOKIE_EXPIRY;
        } else {
            return (int)newMaxAge;
        }
    }
}
