package com.dorvavia.siteengine;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.SiteServer;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * In the admin GUI's web application a logged-in editor previews a page of the site, also
 * in a render mode on the path that the GUI's preview buttons open, and in interactive preview; without a
 * login the preview sends to the login page.
 */
public class PreviewWebTest extends TestBase
{
    private HubServer _hub;
    private DorvaviaWebApp _webApp;
    private String _base;
    private String _path;
    private String _mobilePath;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _hub = new HubServer(new File(getTempDir(), "hub"));
        _hub.start();
        _hub.withClient(cmServer -> {
            // the GUI's preview control (p.UserSessionFrame) that the preview buttons ask, then the site
            HubServer.importContent(cmServer, new String[] { "/com/dorvavia/cm/app/system-content.xml",
                    "/com/dorvavia/cm/app/system-content-editing.xml", "/com/dorvavia/siteengine/content.xml" });
            _path = "/preview/" + SiteServer.id(cmServer, "site.example") + "/" + SiteServer.id(cmServer, "site.example.news");
            // as the GUI's preview button of mode mobile builds it (PreviewControllerStandard of the page's output template)
            _mobilePath = PreviewUtil.buildPreviewUrl(cmServer.findContentIdByExternalId(new ExternalContentId("site.example.news")), null, "mobile", cmServer,
                "/preview/mobile");
            return null;
        });
        _webApp = new DorvaviaWebApp(new File(getTempDir(), "dorvavia"));
        _base = _webApp.start(_hub, "");
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (_webApp != null) {
                _webApp.stop();
            }
        } finally {
            _hub.stop();
            super.tearDown();
        }
    }

    public void testALoggedInEditorPreviewsAPage() throws Exception
    {
        HttpURLConnection anonymous = open(_path, null);
        assertEquals(302, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("Location"), anonymous.getHeaderField("Location").contains("login.html"));

        HttpURLConnection login = open("/login", null);
        login.setDoOutput(true);
        login.getOutputStream().write("j_username=sysadmin&j_password=sysadmin&j_uri=%2Fdorvavia%2Fpreview".getBytes("UTF-8"));
        assertEquals(302, login.getResponseCode());
        StringBuilder session = new StringBuilder();
        for (String cookie : login.getHeaderFields().get("Set-Cookie")) {
            session.append(session.length() == 0 ? "" : "; ").append(cookie.split(";")[0]);
        }

        HttpURLConnection preview = open(_path, session.toString());
        String page = AdminGui.read(preview);
        assertEquals(page, 200, preview.getResponseCode());
        assertTrue(page, page.contains("<h1>News</h1>") && page.contains("<h2>Welcome to the example site</h2>"));

        // interactive preview: each element of a slot in one context menu (the element output template's system controller)
        HttpURLConnection interactive = open(_path + "?interactivePreviewMode=true", session.toString());
        page = AdminGui.read(interactive);
        assertEquals(page, 1, page.split("class=\"element\"", -1).length - 1);
        assertEquals(page, 1, page.split("class='entrycontainer'", -1).length - 1);

        assertEquals(_path.replace("/preview/", "/preview/mobile/"), _mobilePath);
        HttpURLConnection mobile = open(_mobilePath, session.toString());
        page = AdminGui.read(mobile);
        assertEquals(page, 200, mobile.getResponseCode());
        assertTrue(page, page.contains("<html class=\"mobile\">") && page.contains("<h1>News</h1>"));
    }

    private HttpURLConnection open(String path, String cookie) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }
}
