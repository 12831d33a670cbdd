/*
 * Looks up paywall cookies by name in a request's cookie array and wraps them in the paywall
 * cookie types. Metered cookies also take their period and free-click limit from the
 * PaywallPolicy, and a fresh metered cookie is created when none was sent.
 */
package com.dorvavia.paywall.cookie;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.paywall.PaywallPolicy;

import javax.servlet.http.Cookie;

public class CookieParser {
    private final Cookie[] cookies;
    private final PaywallPolicy paywall;

    public CookieParser(Cookie[] cookies, PaywallPolicy paywall) {
        this.cookies = cookies;
        this.paywall = paywall;
    }

    public OnlineAccessCookie findOnlineAccessCookie() throws CMException {
        OnlineAccessCookie cookie = null;

        Cookie plainCookie = find(OnlineAccessCookie.getCookieName());
        if (plainCookie != null) {
            cookie = new OnlineAccessCookie(plainCookie);
        }

        return cookie;
    }

    public OnlineAccessDigestCookie findOnlineAccessDigestCookie() {
        OnlineAccessDigestCookie cookie = null;

        Cookie plainCookie = find(OnlineAccessDigestCookie.getCookieName());
        if (plainCookie != null) {
            cookie = new OnlineAccessDigestCookie(plainCookie);
        }

        return cookie;
    }

    public MeteredCookie getMeteredCookie(String meteredCookieName) {
        Cookie plainCookie = find(meteredCookieName);

        // An existing cookie keeps its stored first-access time and articles, but it uses the
        // policy's limit rather than the one in its value; without one, a new empty cookie lasting
        // the whole period is returned.
        if (plainCookie != null) {
            return new MeteredCookie(meteredCookieName, plainCookie.getValue(), paywall.getMeteredPeriodInDays(),
                                     paywall.getMeteredNumberOfFreeClicks());
        }

        return new MeteredCookie(meteredCookieName, paywall.getMeteredPeriodInDays(), paywall.getMeteredNumberOfFreeClicks());
    }

    public Cookie find(String name) {
        // The array may be null when no cookies were sent; names compare case-sensitively, the
        // first match wins, and name must be non-null.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }
}
