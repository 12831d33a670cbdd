/*
 * Checks, with plain JUnit assertions and one Mockito request mock, the URL and date rules of the
 * site engine: longest-prefix site alias matching, canonical URL comparison, full-links detection,
 * path prefix mode detection and rewriting, Accept header matching, and the parsing, printing and
 * matching of time publishing spans. Each test builds its own objects and shares no state with the
 * others. The domain test wires its objects in one order, provider into translator and translator
 * into matcher, before it asks for a match.
 */
package com.dorvavia.siteengine;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.servlet.dispatcher.impl.CanonicalUrlMatcher;
import com.dorvavia.cm.servlet.dispatcher.impl.FullLinksServletUrlMatcher;
import com.dorvavia.siteengine.collection.publishingqueue.timefiltered.LinearSpanSearch;
import com.dorvavia.siteengine.dispatcher.domain.DomainMapping;
import com.dorvavia.siteengine.dispatcher.domain.DomainTranslator;
import com.dorvavia.siteengine.dispatcher.domain.DomainUrlMatchResult;
import com.dorvavia.siteengine.dispatcher.domain.DomainUrlMatcher;
import com.dorvavia.siteengine.dispatcher.domain.SimpleDomainMappingProvider;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;
import com.dorvavia.siteengine.dispatcher.mode.filter.MatcherAcceptHeader;
import com.dorvavia.siteengine.dispatcher.mode.filter.ModeFilterPathPrefix;
import com.dorvavia.siteengine.timepublishing.DateExpressionParser;
import com.dorvavia.siteengine.timepublishing.DateSpan;
import com.dorvavia.siteengine.timepublishing.InvalidDateExpressionException;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The rules that serving a site rests on: which site alias a URL falls under, when a requested URL
 * is the canonical one, how a path prefix mode is read from and written into URLs, and which
 * time publishing windows a date falls in.
 */
public class SiteEngineRulesTest extends TestCase
{
    public void testTheLongestSiteAliasPrefixWinsAndTheRestIsThePathInTheSite() throws Exception
    {
        SimpleDomainMappingProvider provider = new SimpleDomainMappingProvider();
        ContentId site = new ContentId(2, 2);
        ContentId kids = new ContentId(2, 5);
        // Two aliases, the second one extending the first by "/kids". Its domain path lists the
        // site and then the kids department.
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
        // "/kidsport" begins with the text "/kids", yet only the shorter alias may match. The
        // assertions require that an alias ends at a path segment boundary, so the remainder keeps
        // the whole "/kidsport".
        result = matcher.getLongestMatchingDomain("http://news.example/kidsport");
        assertEquals(Arrays.asList(site), Arrays.asList(result.getDomainPath()));
        assertEquals("/kidsport", result.getReminder());
        // A URL under no alias gives null rather than an empty result.
        assertNull(matcher.getLongestMatchingDomain("http://other.example/kids"));
    }

    public void testACanonicalUrlMatchesOnHostAndPathOnly() throws Exception
    {
        CanonicalUrlMatcher matcher = new CanonicalUrlMatcher();
        URI canonical = new URI("http://news.example/news-2.3");
        // The scheme, the port and the query all differ here, and the URLs still match. Only the
        // host and the path are compared.
        assertTrue(matcher.isMatching(new URI("https://news.example:8443/news-2.3?a=b"), canonical));
        // The same host with a different path ("/2.3" instead of "/news-2.3") does not match.
        assertFalse(matcher.isMatching(new URI("http://news.example/2.3"), canonical));
        // A subdomain is a different host and does not match.
        assertFalse(matcher.isMatching(new URI("http://m.news.example/news-2.3"), canonical));
    }

    public void testOnlyRequestsUnderTheFullLinksServletAreFullLinks() throws Exception
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // The matcher reads the request's full URL through getRequestURL.
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://news.example/cmlink/news-2.3"));
        assertTrue(new FullLinksServletUrlMatcher("/cmlink").isMatching(request));
        // With no servlet path configured, no request counts as a full link.
        assertFalse(new FullLinksServletUrlMatcher(null).isMatching(request));
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://news.example/news-2.3"));
        assertFalse(new FullLinksServletUrlMatcher("/cmlink").isMatching(request));
    }

    public void testAPathPrefixModeIsTakenOutOfAndPutIntoUrls() throws Exception
    {
        // The path prefix "/mobile" maps to the mode "mobile".
        ModeFilterPathPrefix filter = new ModeFilterPathPrefix("/mobile", "mobile");
        RequestMode mode = filter.detectMode(new URI("http://news.example/mobile/news-2.3"), null);
        assertEquals("mobile", mode.getMode());
        assertEquals(new URI("http://news.example/news-2.3"), mode.getUrlWithoutMode());
        // "/mobilenews-2.3" only starts with the text "/mobile" and has no segment boundary after
        // it, so no mode is detected.
        assertNull(filter.detectMode(new URI("http://news.example/mobilenews-2.3"), null));
        assertEquals(new URI("http://news.example/mobile/news-2.3"),
            filter.rewriteUrlWithMode(new URI("http://news.example/news-2.3"), "mobile"));
        // Rewriting with a mode that this filter does not handle gives null.
        assertNull(filter.rewriteUrlWithMode(new URI("http://news.example/news-2.3"), "www"));
    }

    public void testAnAcceptHeaderTypeMatchesWhereverItStandsWithItsParameters() throws Exception
    {
        MatcherAcceptHeader matcher = new MatcherAcceptHeader("application/vnd.wap.xhtml+xml");
        assertTrue(matcher.match("application/vnd.wap.xhtml+xml"));
        // The type matches when it comes first in the list and carries a q parameter.
        assertTrue(matcher.match("application/vnd.wap.xhtml+xml;q=0.9,text/html"));
        assertTrue(matcher.match("text/html,application/vnd.wap.xhtml+xml;q=0.9"));
        // Another type with parameters does not match.
        assertFalse(matcher.match("text/html;q=0.9"));
    }

    public void testTimePublishingWindowsAreParsedSortedAndMatchedWithTheirBounds() throws Exception
    {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The parser gets a fixed UTC zone and an English locale, so its results do not depend on
        // the JVM defaults.
        DateExpressionParser parser = new DateExpressionParser("dd/MM/yyyy", utc, Locale.ENGLISH);
        // Commas separate the entries, and " - " joins a start and a stop into one span.
        List<DateSpan> spans = parser.parseDates("01/01/2027, 24/12/2026 - 26/12/2026");
        // The printed expression is sorted by start, so the December span comes first even though
        // it was written second.
        assertEquals("24/12/2026 - 26/12/2026, 01/01/2027", parser.generateDateExpression(spans));

        // This format uses the same UTC zone as the parser, so both read the dates as the same
        // instants.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        format.setTimeZone(utc);
        LinearSpanSearch search = new LinearSpanSearch(spans);
        assertEquals(1, search.getMatchingSpans(format.parse("26/12/2026 00:00")).size());
        // A span's stop is the instant of its date at 00:00, and it is inclusive. 26/12 00:00
        // matches, while 26/12 00:01 is already outside.
        assertEquals(0, search.getMatchingSpans(format.parse("26/12/2026 00:01")).size());
        assertEquals(1, search.getMatchingSpans(format.parse("01/01/2027 00:00")).size());

        // Each of these must be rejected: a span with two dashes, 31 February, which does not
        // exist, and an empty entry between two commas. fail(invalid) names the expression that
        // was accepted.
        for (String invalid : new String[] { "01/01/2027-02/01/2027-03/01/2027", "31/02/2027", "01/01/2027,,02/01/2027" }) {
            try {
                parser.parseDates(invalid);
                fail(invalid);
            } catch (InvalidDateExpressionException expected) {
            }
        }
    }
}
