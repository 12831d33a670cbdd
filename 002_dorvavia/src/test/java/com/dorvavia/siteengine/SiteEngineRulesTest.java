package com.dorvavia.siteengine;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.servlet.dispatcher.impl.CanonicalUrlMatcher;
import com.dorvavia.siteengine.dispatcher.domain.DomainMapping;
import com.dorvavia.siteengine.dispatcher.domain.DomainTranslator;
import com.dorvavia.siteengine.dispatcher.domain.DomainUrlMatchResult;
import com.dorvavia.siteengine.dispatcher.domain.DomainUrlMatcher;
import com.dorvavia.siteengine.dispatcher.domain.SimpleDomainMappingProvider;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;
import com.dorvavia.siteengine.dispatcher.mode.filter.ModeFilterPathPrefix;

import java.net.URI;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * The rules that serving a site rests on: which site alias a URL falls under, when a requested URL
 * is the canonical one, and how a path prefix mode is read from and written into URLs.
 */
public class SiteEngineRulesTest extends TestCase
{
    public void testTheLongestSiteAliasPrefixWinsAndTheRestIsThePathInTheSite() throws Exception
    {
        SimpleDomainMappingProvider provider = new SimpleDomainMappingProvider();
        ContentId site = new ContentId(2, 2);
        ContentId kids = new ContentId(2, 5);
        provider.setDomainMapping(new DomainMapping[] {
            new DomainMapping("http://news.example", new ContentId[] { site }),
            new DomainMapping("http://news.example/kids", new ContentId[] { site, kids }) });
        DomainTranslator translator = new DomainTranslator();
        translator.setDomainMappingProvider(provider);
        DomainUrlMatcher matcher = new DomainUrlMatcher();
        matcher.setDomainTranslator(translator);

        DomainUrlMatchResult result = matcher.getLongestMatchingDomain("http://news.example/kids/sport-2.9");
        assertEquals(Arrays.asList(site, kids), Arrays.asList(result.getDomainPath()));
        assertEquals("/sport-2.9", result.getReminder());
        result = matcher.getLongestMatchingDomain("http://news.example/kidsport");
        assertEquals(Arrays.asList(site), Arrays.asList(result.getDomainPath()));
        assertEquals("/kidsport", result.getReminder());
        assertNull(matcher.getLongestMatchingDomain("http://other.example/kids"));
    }

    public void testACanonicalUrlMatchesOnHostAndPathOnly() throws Exception
    {
        CanonicalUrlMatcher matcher = new CanonicalUrlMatcher();
        URI canonical = new URI("http://news.example/news-2.3");
        assertTrue(matcher.isMatching(new URI("https://news.example:8443/news-2.3?a=b"), canonical));
        assertFalse(matcher.isMatching(new URI("http://news.example/2.3"), canonical));
        assertFalse(matcher.isMatching(new URI("http://m.news.example/news-2.3"), canonical));
    }

    public void testAPathPrefixModeIsTakenOutOfAndPutIntoUrls() throws Exception
    {
        ModeFilterPathPrefix filter = new ModeFilterPathPrefix("/mobile", "mobile");
        RequestMode mode = filter.detectMode(new URI("http://news.example/mobile/news-2.3"), null);
        assertEquals("mobile", mode.getMode());
        assertEquals(new URI("http://news.example/news-2.3"), mode.getUrlWithoutMode());
        assertNull(filter.detectMode(new URI("http://news.example/mobilenews-2.3"), null));
        assertEquals(new URI("http://news.example/mobile/news-2.3"),
            filter.rewriteUrlWithMode(new URI("http://news.example/news-2.3"), "mobile"));
        assertNull(filter.rewriteUrlWithMode(new URI("http://news.example/news-2.3"), "www"));
    }
}
