package com.dorvavia.siteengine;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SITE-1..7, SITE-12: the site web application over the shipped site content, its host set to the
 * test's own address: a page with its article, the canonical redirect, the default site, a web
 * alias, the render modes, a page's stylesheet, content and static files and the render statistics.
 */
public class SiteWebTest extends TestBase
{
    private static final String CONTENT = "/com/dorvavia/siteengine/content.xml";

    private HubServer _hub;
    private DorvaviaWebApp _site;
    private String _base;
    private final Map<String, String> _ids = new HashMap<String, String>();

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _hub = new HubServer(new File(getTempDir(), "hub"));
        _hub.start();
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        _base = "http://localhost:" + port;

        _hub.withClient(cmServer -> {
            // the example site is served on this test's host rather than localhost:8090
            String content = new String(read(getClass().getResourceAsStream(CONTENT)), "UTF-8")
                .replace("http://localhost:8090", _base);
            new DispatchingDocumentImporter(cmServer).importXML(new ByteArrayInputStream(content.getBytes("UTF-8")));
            for (String id : new String[] { "site.example.news", "site.example.article.welcome", "site.example.css" }) {
                _ids.put(id, cmServer.findContentIdByExternalId(new ExternalContentId(id)).getContentIdString()
                    .replace(".UNDEFINED", ""));
            }
            return null;
        });
        _site = new DorvaviaWebApp(new File(getTempDir(), "site"), "002_dorvavia/src/main/webapp/site", "/", port);
        _site.start(_hub, "");
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (_site != null) {
                _site.stop();
            }
        } finally {
            _hub.stop();
            super.tearDown();
        }
    }

    public void testAPageShowsTheArticleOfItsSlot() throws Exception
    {
        String page = get("/news-" + _ids.get("site.example.news"), null);
        assertTrue(page, page.startsWith("200 "));
        assertTrue(page, page.contains("<h1>News</h1>"));
        assertTrue(page, page.contains("<h2>Welcome to the example site</h2>"));
        // the layout's BeanShell controller and the site's localized strings
        assertTrue(page, page.contains("Welcome to Example Site"));
        assertTrue(page, page.contains("Served by the site engine"));
        // GUI-20: the page's beacon sends its department path (site, page) to the statistics logger
        assertTrue(page, page.matches("(?s).*<img src=\"/statistics-logger/log\\?d=/[0-9.]+/" + _ids.get("site.example.news") + "\".*"));
    }

    public void testOtherUrlsOfAPageRedirectToItsCanonicalUrl() throws Exception
    {
        String news = "/news-" + _ids.get("site.example.news");
        assertEquals("301 " + _base + news + "?a=b", get("/" + _ids.get("site.example.news") + "?a=b", null));
        assertEquals("301 " + _base + news + "/" + _ids.get("site.example.article.welcome"),
            get(news + "/welcome-" + _ids.get("site.example.article.welcome"), null));
        // full links are served as they are
        assertTrue(get("/cmlink" + news, null).contains("<h1>News</h1>"));
    }

    public void testTheRootShowsTheDefaultSiteAndWebAliasesRedirect() throws Exception
    {
        assertTrue(get("/", null).contains("<h1>Example Site</h1>"));
        assertEquals("302 " + _base + "/news-" + _ids.get("site.example.news"), get("/latest", null));
    }

    public void testTheMobileModeIsChosenByPathOrAcceptHeader() throws Exception
    {
        String news = "/news-" + _ids.get("site.example.news");
        String page = get("/mobile" + news, null);
        assertTrue(page, page.contains("<html class=\"mobile\">") && page.contains("Welcome to the example site"));
        assertFalse(get(news, null).contains("mobile"));
        assertEquals("301 " + _base + "/mobile" + news, get(news, "application/vnd.wap.xhtml+xml"));
    }

    public void testContentFilesStaticFilesAndRenderStatistics() throws Exception
    {
        // SITE-12: the article's file through the link its JSP made, whole and as a range
        String page = get("/news-" + _ids.get("site.example.news"), null);
        String file = "/dorvavia_fs/" + _ids.get("site.example.article.welcome") + "!/notes.txt";
        assertTrue(page, page.contains("href=\"" + file + "\""));
        assertTrue(get(file, null).startsWith("200 Notes of the welcome article"));
        HttpURLConnection range = open(file, null);
        range.setRequestProperty("Range", "bytes=0-4");
        assertEquals(206, range.getResponseCode());
        assertEquals("Notes", new String(read(range.getInputStream()), "UTF-8"));
        assertTrue(get("/static/site.css", null).contains(".article"));
        // the legacy dispatcher renders the article with the JSP output template it names
        page = get("/legacy/" + _ids.get("site.example.article.welcome"), null);
        assertTrue(page, page.contains("<body class=\"legacy\">") && page.contains("<h1>Welcome to the example site</h1>"));

        // SITE-7: the statistics of the page's second render, found by the cookies the dispatcher set
        HttpURLConnection rendered = open("/news-" + _ids.get("site.example.news"), null);
        StringBuilder cookies = new StringBuilder();
        for (String cookie : rendered.getHeaderFields().get("Set-Cookie")) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.split(";")[0]);
        }
        read(rendered.getInputStream());
        HttpURLConnection stats = open("/renderstats?op=last&format=json", null);
        stats.setRequestProperty("Cookie", cookies.toString());
        String json = new String(read(stats.getInputStream()), "UTF-8");
        assertTrue(json, json.contains("ot.extid=p.siteengine.OT.Site") && json.contains("ot.extid=p.siteengine.OT.Page"));
        // the article, rendered for the page before, now comes from the render cache
        assertTrue(json, json.contains("ot.extid=p.siteengine.OT.Article, mode=www\",\"error\":null,\"cacheHit\":true"));
    }

    public void testAPageLinksItsStylesheetServedWithItsLastModified() throws Exception
    {
        // SITE-5: the layout links the page's list "css"; the link serves the stylesheet's CSS
        String page = get("/news-" + _ids.get("site.example.news"), null);
        Matcher link = Pattern.compile("<link rel=\"stylesheet\" href=\"(?:" + Pattern.quote(_base) + ")?([^\"]*"
            + Pattern.quote(_ids.get("site.example.css")) + ")\"/>").matcher(page);
        assertTrue(page, link.find());
        HttpURLConnection css = open(link.group(1), null);
        assertEquals(200, css.getResponseCode());
        assertTrue(css.getContentType(), css.getContentType().startsWith("text/css"));
        assertTrue(new String(read(css.getInputStream()), "UTF-8").contains("h1 { color: #1a4d80; }"));
        // RendererForStyleSheets: Last-Modified is the stylesheet's commit; not modified since then gives 304
        assertTrue(css.getLastModified() > 0);
        HttpURLConnection again = open(link.group(1), null);
        again.setIfModifiedSince(css.getLastModified());
        assertEquals(304, again.getResponseCode());
    }

    private HttpURLConnection open(String path, String accept) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (accept != null) {
            c.setRequestProperty("Accept", accept);
        }
        return c;
    }

    private String get(String path, String accept) throws Exception
    {
        HttpURLConnection c = open(path, accept);
        if (c.getResponseCode() / 100 == 3) {
            return c.getResponseCode() + " " + c.getHeaderField("Location");
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(read(in), "UTF-8");
    }

    private static byte[] read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
