package com.dorvavia.paywall.cookie;

import junit.framework.TestCase;

/**
 * The paywall's metered access cookie as it comes back from the browser (CommunityWebTest reads the premium
 * articles through it): the articles seen and the limit travel in its value, and its age is what is left of the
 * metered period since the first view.
 */
public class MeteredCookieTest extends TestCase
{
    public void testAReturnedCookieKeepsItsCountAndWhatIsLeftOfItsPeriod() throws Exception
    {
        MeteredCookie cookie = new MeteredCookie("p_metered", 30, 2);
        assertTrue(cookie.grantClickAccess("1.10"));
        assertTrue(cookie.grantClickAccess("1.11"));

        MeteredCookie returned = new MeteredCookie("p_metered", cookie.getValue(), 30);
        assertTrue(returned.getValue(), returned.getValue().matches("\\d+\\|2\\|1\\.10:1\\.11"));
        assertFalse(returned.grantClickAccess("1.12"));
        assertTrue(returned.hasAccess("1.10"));
        assertTrue(returned.getMaxAge() > 29 * 24 * 3600 && returned.getMaxAge() <= 30 * 24 * 3600);
    }
}
