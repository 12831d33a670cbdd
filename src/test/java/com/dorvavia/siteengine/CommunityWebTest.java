package com.dorvavia.siteengine;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.statistics.application.StatisticsServerMain;
import com.dorvavia.statistics.server.impl.ManagerGeneric;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.test.common.SiteServer;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The community and the paywall on the site web application over the shipped site and community
 * content: posts to a blog and comments on a post, paged, shown by the Blog page and the post's URL; votes in a poll, counted by the statistics server; premium articles read as metered views until
 * the free views are used, a subscription bought by a logged-in user, then read by the online
 * access cookie and its digest; a logged-in user's membership service data stored and read back.
 */
public class CommunityWebTest extends TestBase
{
    private StatisticsServerMain _statistics;
    private SiteServer _site;
    private final Map<String, String> _pages = new HashMap<String, String>();
    private String _referrer;
    private String _setCookies;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // the site's poll client sends to the thin-client port that its code names (8609)
        Properties settings = new Properties();
        settings.setProperty("connectionPropertiesVersion", "1");
        settings.setProperty("statistics.serverUrl.url", "tcp://localhost:8609");
        settings.setProperty("statistics.serverUdpSocket.host", "localhost");
        settings.setProperty("statistics.serverUdpSocket.port", String.valueOf(freePort()));
        settings.setProperty("statistics.rmiEnvironment.providerUrl", "rmi://localhost:" + freePort() + "/");
        _statistics = new StatisticsServerMain(new File(getTempDir(), "statistics"), new ConnectionProperties(settings));
        _statistics.start();
        _site = new SiteServer(getTempDir());
        // the system content before, as db-install imports it: the engagements' dates read the GUI's settings,
        // comments are the moderated content of the web services' content
        _site.start(new String[] { "/com/dorvavia/cm/app/system-content.xml", "/com/dorvavia/cm/app/system-content-admin.xml",
            "/com/dorvavia/cm/webservice/content.xml", "/com/dorvavia/siteengine/content.xml",
            "/com/dorvavia/siteengine/community-content.xml" }, new String[0], cmServer -> {
            _pages.put("site.example.blog", SiteServer.id(cmServer, "site.example.blog"));
            _pages.put("poll", "/poll-" + SiteServer.id(cmServer, "site.example.poll"));
            _pages.put("pollArticle", SiteServer.id(cmServer, "site.example.article.poll"));
            _pages.put("multiPollArticle", SiteServer.id(cmServer, "site.example.article.multipoll"));
            for (int i = 1; i <= 3; i++) {
                _pages.put("premium" + i, "/premium-" + i + "-" + SiteServer.id(cmServer, "site.example.premium" + i));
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
            _statistics.stop();
            super.tearDown();
        }
    }

    public void testPostsToABlogAndCommentsArePagedNewestFirst() throws Exception
    {
        Map<String, String> browser = new HashMap<String, String>();
        String blog = "/community/blog.jsp?blog=" + _pages.get("site.example.blog");
        assertTrue(request("POST", blog, "title=First&body=One", browser).startsWith("403"));
        request("POST", "/login", "j_username=sysadmin&j_password=sysadmin&j_uri=/", browser);
        String first = request("POST", blog, "title=First&body=One", browser).substring(4).trim();
        String second = request("POST", blog, "title=Second&body=Two", browser).substring(4).trim();
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String month = now.get(Calendar.YEAR) + " " + now.get(Calendar.MONTH);
        assertEquals("200 month " + month, request("GET", blog, null, browser).trim());
        assertEquals("200 month " + month + "\n" + second + " Second\n" + first + " First",
            request("GET", blog + "&year=" + month.replace(" ", "&month="), null, browser).trim());

        String comments = "/community/comments.jsp?article=" + second;
        for (String text : new String[] { "one", "two", "three" }) {
            assertTrue(request("POST", comments, "text=" + text, browser).startsWith("200 "));
        }
        assertEquals("200 sysadmin: three\nsysadmin: two\nnext 2", request("GET", comments + "&count=2", null, browser).trim());
        assertEquals("200 sysadmin: one\nnext -1", request("GET", comments + "&start=2&count=2", null, browser).trim());

        // the Blog page shows its posts and the archive, a post's URL the post (without file links) and its comments;
        // the menu lists the site's pages
        String page = "/blog-" + _pages.get("site.example.blog");
        String shown = request("GET", page, null, browser);
        assertTrue(shown, shown.contains("<a href=\"" + page + "\">Blog</a>") && shown.contains("<a href=\"" + page + "/"
            + second + "\">Second</a>") && shown.contains("?year=" + month.replace(" ", "&amp;month=")));
        shown = request("GET", page + "/" + second, null, browser);
        assertTrue(shown, shown.contains("<h2>Second</h2>") && !shown.contains("notes.txt")
            && shown.contains("sysadmin: three</p>\n<p class=\"comment\">sysadmin: two</p>"));
    }

    public void testAVoteIsCountedOncePerBrowser() throws Exception
    {
        Map<String, String> browser = new HashMap<String, String>();
        assertTrue(request("GET", _pages.get("poll"), null, browser).contains("Have you read the welcome article?"));
        String vote = "ppid=" + _pages.get("pollArticle") + "&option=1";
        // a vote needs the referrer of a page; one vote a browser, by the poll's lock cookie
        assertTrue(request("POST", "/poll/vote.jsp", vote, new HashMap<String, String>()).startsWith("403"));
        _referrer = _site.getUrl() + _pages.get("poll");
        assertTrue(request("POST", "/poll/vote.jsp", vote, browser).startsWith("200 Thank you"));
        assertTrue(request("POST", "/poll/vote.jsp", vote, browser).startsWith("409"));
        assertTrue(request("POST", "/poll/vote.jsp", vote, new HashMap<String, String>()).startsWith("200 Thank you"));

        ManagerGeneric manager = (ManagerGeneric) _statistics.getManager();
        TimeResolution hour = TimeResolution.createTimeResolution("HOUR", manager.getCalendar());
        String key = "poll_" + _pages.get("pollArticle").replace('.', '_') + "/0/1.acc";
        for (int i = 0; i < 100 && !"2".equals(manager.getLatestValue("pollanalyzer", hour, key, "int0")); i++) {
            Thread.sleep(100);
        }
        assertEquals("2", manager.getLatestValue("pollanalyzer", hour, key, "int0"));
        String chart = request("GET", "/pollchart?ppid=" + _pages.get("pollArticle"), null, browser);
        assertTrue(chart.startsWith("200 ") && chart.contains("PNG"));

        // the poll article with several questions on the same page: each question is voted once a browser
        assertTrue(request("GET", _pages.get("poll"), null, browser).contains("Would you recommend the site?"));
        String multi = "ppid=" + _pages.get("multiPollArticle") + "&option=1&question=";
        assertTrue(request("POST", "/poll/vote.jsp", multi + "0", browser).startsWith("200 Thank you"));
        assertTrue(request("POST", "/poll/vote.jsp", multi + "0", browser).startsWith("409"));
        assertTrue(request("POST", "/poll/vote.jsp", multi + "1", browser).startsWith("200 Thank you"));
        assertTrue(request("POST", "/poll/vote.jsp", multi + "2", browser).startsWith("404"));
        key = "mpoll_" + _pages.get("multiPollArticle").replace('.', '_') + "/1/1.acc";
        for (int i = 0; i < 100 && !"1".equals(manager.getLatestValue("pollanalyzer", hour, key, "int0")); i++) {
            Thread.sleep(100);
        }
        assertEquals("1", manager.getLatestValue("pollanalyzer", hour, key, "int0"));
    }

    public void testMembershipServiceDataIsStoredAndReadBack() throws Exception
    {
        Map<String, String> browser = new HashMap<String, String>();
        String profile = "/membership/service.jsp?service=profile&instance=main";
        assertTrue(request("GET", profile, null, browser).startsWith("403"));
        request("POST", "/login", "j_username=sysadmin&j_password=sysadmin&j_uri=/", browser);
        // the first commit makes the bean's content, the second commits a new version of it
        String stored = request("POST", profile, "firstname=Ann&emailAddress=ann@example.com", browser);
        assertTrue(stored, stored.startsWith("200 profile-main ENABLED\n") && stored.contains("firstname=Ann\n"));
        request("POST", profile, "surname=Lee", browser);
        Map<String, String> other = new HashMap<String, String>();
        request("POST", "/login", "j_username=sysadmin&j_password=sysadmin&j_uri=/", other);
        String read = request("GET", profile, null, other);
        assertTrue(read, read.contains("emailAddress=ann@example.com\nfirstname=Ann\n") && read.contains("surname=Lee\n"));
    }

    public void testMeteredViewsThenASubscriptionOpenPremiumArticles() throws Exception
    {
        Map<String, String> browser = new HashMap<String, String>();
        assertTrue(request("GET", _pages.get("premium1"), null, browser).contains("premium metered"));
        // the metered cookie lives for the paywall's metered period (30 days), not for the render response's 10 years
        assertTrue(_setCookies, _setCookies.contains("p_metered_access=") && _setCookies.contains("Max-Age=2592000"));
        assertTrue(request("GET", _pages.get("premium2"), null, browser).contains("premium metered"));
        // two free views in the period: the third article is refused, the ones already read stay open
        String refused = request("GET", _pages.get("premium3"), null, browser);
        assertTrue(refused, refused.contains("premium refused") && !refused.contains("metered visitors read this"));
        assertTrue(request("GET", _pages.get("premium1"), null, browser).contains("premium metered"));

        assertTrue(request("POST", "/paywall/buy.jsp", "subscription=p.paywall.subscription.premium.week", browser)
            .startsWith("403"));
        request("POST", "/login", "j_username=sysadmin&j_password=sysadmin&j_uri=/", browser);
        String bought = request("POST", "/paywall/buy.jsp", "subscription=p.paywall.subscription.premium.week", browser);
        assertTrue(bought, bought.startsWith("200 Premium articles - Digital until"));
        assertNotNull(browser.get("p_onlineaccess_digest"));
        assertTrue(request("GET", _pages.get("premium3"), null, browser).contains("premium subscriber"));

        // the access cookies are bound to the session that bought: another browser's copy opens nothing
        Map<String, String> other = new HashMap<String, String>(browser);
        other.remove("sessionKey");
        other.remove("p_metered_access");
        request("POST", "/login", "j_username=sysadmin&j_password=sysadmin&j_uri=/", other);
        assertTrue(request("GET", _pages.get("premium3"), null, other).contains("premium metered"));
        other.put("p_onlineaccess_digest", "0" + browser.get("p_onlineaccess_digest").substring(1));
        other.put("p_metered_access", browser.get("p_metered_access"));
        assertTrue(request("GET", _pages.get("premium3"), null, other).contains("premium refused"));
    }

    /** A request with the browser's cookies, following redirects; keeps the cookies it sets. */
    private String request(String method, String path, String form, Map<String, String> cookies) throws Exception
    {
        HttpURLConnection c = _site.open(path);
        c.setRequestMethod(method);
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
        }
        c.setRequestProperty("Cookie", cookie.toString());
        if (_referrer != null) {
            c.setRequestProperty("Referer", _referrer);
        }
        if (form != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        _setCookies = String.valueOf(setCookies);
        for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
            String pair = setCookies.get(i).split(";")[0];
            cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        if (c.getResponseCode() / 100 == 3 && "GET".equals(method)) {
            return request("GET", c.getHeaderField("Location"), null, cookies);
        }
        return SiteServer.read(c);
    }
}
