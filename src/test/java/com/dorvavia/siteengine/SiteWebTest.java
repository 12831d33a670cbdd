package com.dorvavia.siteengine;

import com.dorvavia.test.common.SiteServer;
import com.dorvavia.test.common.TestBase;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The site web application over the shipped site content, its host set to the
 * test's own address: a page with its article, the canonical redirect, the default site, a web
 * alias, the render modes, a page's stylesheet, content and static files and the render statistics.
 */
public class SiteWebTest extends TestBase
{
    private SiteServer _site;
    private String _base;
    private final Map<String, String> _ids = new HashMap<String, String>();

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _site = new SiteServer(getTempDir());
        _base = _site.getUrl();
        // A second site, served for the host 127.0.0.1
        _site.start(new String[] { "/com/dorvavia/siteengine/content.xml", "/com/dorvavia/siteengine/second-site.xml" },
            new String[] { "http://127.0.0.1:8090", _base.replace("localhost", "127.0.0.1") }, cmServer -> {
            for (String id : new String[] { "site.example.news", "site.example.article.welcome", "site.example.css",
                "site.harbour", "site.harbour.quay", "site.harbour.berth" }) {
                _ids.put(id, SiteServer.id(cmServer, id));
            }
            return null;
        });
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            _site.stop();
        } finally {
            super.tearDown();
        }
    }

    public void testAPageShowsTheArticleOfItsSlot() throws Exception
    {
        String page = _site.get("/news-" + _ids.get("site.example.news"));
        assertTrue(page, page.startsWith("200 "));
        assertTrue(page, page.contains("<h1>News</h1>"));
        assertTrue(page, page.contains("<h2>Welcome to the example site</h2>"));
        // the layout's BeanShell controller and the site's localized strings
        assertTrue(page, page.contains("Welcome to Example Site"));
        assertTrue(page, page.contains("Served by the site engine"));
        // The page's beacon sends its department path (site, page) to the statistics logger
        assertTrue(page, page.matches("(?s).*<img src=\"/statistics-logger/log\\?d=/[0-9.]+/" + _ids.get("site.example.news") + "\".*"));
    }

    public void testOtherUrlsOfAPageRedirectToItsCanonicalUrl() throws Exception
    {
        String news = "/news-" + _ids.get("site.example.news");
        assertEquals("301 " + _base + news + "?a=b", _site.get("/" + _ids.get("site.example.news") + "?a=b"));
        assertEquals("301 " + _base + news + "/" + _ids.get("site.example.article.welcome"),
            _site.get(news + "/welcome-" + _ids.get("site.example.article.welcome")));
        // A sub-page's URL names its parent page
        String harbour = _base.replace("localhost", "127.0.0.1");
        assertEquals("301 " + harbour + "/quay-" + _ids.get("site.harbour.quay") + "/berth-" + _ids.get("site.harbour.berth"),
            _site.get(harbour + "/" + _ids.get("site.harbour.berth")));
        // full links are served as they are
        assertTrue(_site.get("/cmlink" + news).contains("<h1>News</h1>"));
    }

    public void testTheRootShowsTheDefaultSiteAndWebAliasesRedirect() throws Exception
    {
        assertTrue(_site.get("/").contains("<h1>Example Site</h1>"));
        assertEquals("302 " + _base + "/news-" + _ids.get("site.example.news"), _site.get("/latest"));
    }

    public void testAWrongIdInAPathRendersTheValidPartOfTheSameSite() throws Exception
    {
        // The second site's front page on its host; News on the example host
        String page = _site.get(_base.replace("localhost", "127.0.0.1") + "/harbour-2.99999");
        assertTrue(page, page.startsWith("200 ") && page.contains("<h1>Harbour Site</h1>"));
        page = _site.get("/news-" + _ids.get("site.example.news") + "/1.999999");
        assertTrue(page, page.startsWith("200 ") && page.contains("<h1>News</h1>"));
    }

    public void testTheMobileModeIsChosenByPathOrAcceptHeader() throws Exception
    {
        String news = "/news-" + _ids.get("site.example.news");
        String page = _site.get("/mobile" + news);
        assertTrue(page, page.contains("<html class=\"mobile\">") && page.contains("Welcome to the example site"));
        assertFalse(_site.get(news).contains("mobile"));
        HttpURLConnection wap = _site.open(news);
        wap.setRequestProperty("Accept", "application/vnd.wap.xhtml+xml");
        assertEquals("301 " + _base + "/mobile" + news, SiteServer.read(wap));
    }

    public void testContentFilesStaticFilesAndRenderStatistics() throws Exception
    {
        // The article's file through the link its JSP made, whole and as a range
        String page = _site.get("/news-" + _ids.get("site.example.news"));
        String file = "/dorvavia_fs/" + _ids.get("site.example.article.welcome") + "!/notes.txt";
        assertTrue(page, page.contains("href=\"" + file + "\""));
        assertTrue(_site.get(file).startsWith("200 Notes of the welcome article"));
        HttpURLConnection range = _site.open(file);
        range.setRequestProperty("Range", "bytes=0-4");
        assertEquals(206, range.getResponseCode());
        assertEquals("Notes", readFully(range.getInputStream()));
        assertTrue(_site.get("/static/site.css").contains(".article"));
        // Stylesheets are served as text/css, static and content files alike
        assertTrue(_site.open("/static/site.css").getContentType().startsWith("text/css"));
        assertTrue(_site.open("/dorvavia_fs/" + _ids.get("site.harbour") + "!/harbour.css").getContentType().startsWith("text/css"));
        // the legacy dispatcher renders the article with the JSP output template it names
        page = _site.get("/legacy/" + _ids.get("site.example.article.welcome"));
        assertTrue(page, page.contains("<body class=\"legacy\">") && page.contains("<h1>Welcome to the example site</h1>"));

        // The statistics of the page's second render, found by the cookies the dispatcher set
        HttpURLConnection rendered = _site.open("/news-" + _ids.get("site.example.news"));
        StringBuilder cookies = new StringBuilder();
        for (String cookie : rendered.getHeaderFields().get("Set-Cookie")) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.split(";")[0]);
        }
        readFully(rendered.getInputStream());
        HttpURLConnection stats = _site.open("/renderstats?op=last&format=json");
        stats.setRequestProperty("Cookie", cookies.toString());
        String json = readFully(stats.getInputStream());
        assertTrue(json, json.contains("ot.extid=p.siteengine.OT.Site") && json.contains("ot.extid=p.siteengine.OT.Page"));
        // the article, rendered for the page before, now comes from the render cache
        assertTrue(json, json.contains("ot.extid=p.siteengine.OT.Article, mode=www\",\"error\":null,\"cacheHit\":true"));
    }

    public void testAPageLinksItsStylesheetServedWithItsLastModified() throws Exception
    {
        // The layout links the page's list "css"; the link serves the stylesheet's CSS
        String page = _site.get("/news-" + _ids.get("site.example.news"));
        Matcher link = Pattern.compile("<link rel=\"stylesheet\" href=\"(?:" + Pattern.quote(_base) + ")?([^\"]*"
            + Pattern.quote(_ids.get("site.example.css")) + ")\"/>").matcher(page);
        assertTrue(page, link.find());
        HttpURLConnection css = _site.open(link.group(1));
        assertEquals(200, css.getResponseCode());
        assertTrue(css.getContentType(), css.getContentType().startsWith("text/css"));
        assertTrue(readFully(css.getInputStream()).contains("h1 { color: #1a4d80; }"));
        // RendererForStyleSheets: Last-Modified is the stylesheet's commit; not modified since then gives 304
        assertTrue(css.getLastModified() > 0);
        HttpURLConnection again = _site.open(link.group(1));
        again.setIfModifiedSince(css.getLastModified());
        assertEquals(304, again.getResponseCode());
    }
}
