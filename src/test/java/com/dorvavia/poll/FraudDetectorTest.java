package com.dorvavia.poll;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

/**
 * The poll's fraud check: a vote must come with a referrer that matches (the lock cookie that refuses a browser's
 * second vote is checked through the site by CommunityWebTest).
 */
public class FraudDetectorTest extends TestCase
{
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
