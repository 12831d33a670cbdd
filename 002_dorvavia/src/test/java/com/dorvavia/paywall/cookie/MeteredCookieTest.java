package com.dorvavia.paywall.cookie;

import junit.framework.TestCase;

/**
 * SITE-15's metered access, counted per article in the browser's cookie: free views up to the
 * limit, the same article again at no cost, and the count kept when the cookie comes back.
 */
public class MeteredCookieTest extends TestCase
{
    public void testViewsAreCountedPerArticleAndRefusedPastTheLimit() throws Exception
    {
        MeteredCookie cookie = new MeteredCookie("p_metered", 30, 2);
        assertEquals(30 * 24 * 3600, cookie.getMaxAge());
        assertTrue(cookie.grantClickAccess("1.10"));
        assertTrue(cookie.grantClickAccess("1.11"));
        assertTrue(cookie.grantClickAccess("1.10"));
        assertFalse(cookie.hasAccess("1.12"));
        assertFalse(cookie.grantClickAccess("1.12"));
        assertTrue(cookie.hasAccess("1.11"));

        // the browser sends the value back; the limit and the articles seen travel with it
        MeteredCookie returned = new MeteredCookie("p_metered", cookie.getValue(), 30);
        assertTrue(returned.getValue(), returned.getValue().matches("\\d+\\|2\\|1\\.10:1\\.11"));
        assertFalse(returned.grantClickAccess("1.12"));
        assertTrue(returned.hasAccess("1.10"));
        assertTrue(returned.getMaxAge() > 29 * 24 * 3600 && returned.getMaxAge() <= 30 * 24 * 3600);
    }

    public void testTheOnlineAccessDigestBindsTheBundlesToTheSessionAndSecret() throws Exception
    {
        OnlineAccessCookie access = new OnlineAccessCookie(new javax.servlet.http.Cookie("p_onlineaccess", "1.5:1.6"));
        String digest = new OnlineAccessDigestCookie(access, "session", "secret").getValue();
        assertEquals(digest, new OnlineAccessDigestCookie(access, "session", "secret").getValue());
        assertFalse(digest.equals(new OnlineAccessDigestCookie(access, "other", "secret").getValue()));
        assertFalse(digest.equals(new OnlineAccessDigestCookie(access, "session", "guess").getValue()));
        assertEquals(2, access.getContentBundleIds().length);
    }
}
