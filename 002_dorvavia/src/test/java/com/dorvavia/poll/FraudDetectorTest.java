package com.dorvavia.poll;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.mockito.ArgumentCaptor;

/**
 * SITE-14's fraud check: a vote locks the poll for the browser with a cookie, and a second vote
 * from that browser is seen as locked; a vote must come with a referrer that matches.
 */
public class FraudDetectorTest extends TestCase
{
    public void testAVoteLocksThePollForTheBrowserThatSentIt() throws Exception
    {
        HttpServletRequest first = mock(HttpServletRequest.class);
        HttpServletResponse response = mock(HttpServletResponse.class);
        assertFalse(FraudDetector.isLocked(first, "1.20"));

        FraudDetector.setLock(first, response, "1.20");
        ArgumentCaptor<Cookie> lock = ArgumentCaptor.forClass(Cookie.class);
        verify(response).addCookie(lock.capture());
        assertEquals("fd_1.20", lock.getValue().getName());
        assertEquals("/", lock.getValue().getPath());
        assertEquals(365 * 24 * 3600, lock.getValue().getMaxAge());

        HttpServletRequest second = mock(HttpServletRequest.class);
        when(second.getCookies()).thenReturn(new Cookie[] { new Cookie("other", "x"), lock.getValue() });
        assertTrue(FraudDetector.isLocked(second, "1.20"));
        assertFalse(FraudDetector.isLocked(second, "1.21"));
    }

    public void testTheReferrerMustBeThereAndMatch() throws Exception
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        assertFalse(FraudDetector.isValidReferrer(request, null));
        when(request.getHeader("Referer")).thenReturn("http://localhost:8090/news-2.3");
        assertTrue(FraudDetector.isValidReferrer(request, null));
        assertTrue(FraudDetector.isValidReferrer(request, "http://localhost:8090/.*"));
        assertFalse(FraudDetector.isValidReferrer(request, "http://evil.example/.*"));
    }
}
