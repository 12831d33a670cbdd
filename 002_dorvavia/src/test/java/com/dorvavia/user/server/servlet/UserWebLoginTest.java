package com.dorvavia.user.server.servlet;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.servlet.SetCurrentCallerFilter;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.jsp.ProtectedFileDispatcher;
import com.dorvavia.user.server.jsp.UserServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * USER-1: the dorvavia web application's login servlet, with the session and access filters, the
 * user servlet and the protected file dispatcher added, against the hub's user service.
 */
public class UserWebLoginTest extends TestBase
{
    private HubServer _hub;
    private DorvaviaWebApp _webApp;
    private String _base;
    private final List<String> _cookies = new ArrayList<String>();

    @Override
    protected void setUp() throws Exception
    {
        _hub = new HubServer(new File(getTempDir(), "hub"));
        _hub.start();
        // an ACL that grants sysadmin 1READ, for the permission filters
        StandardApplication application = new StandardApplication("acl");
        ConnectionProperties connectionProperties = new ConnectionProperties(_hub.getConnectionPropertiesUrl());
        CmClient client = (CmClient) HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
        application.readConnectionProperties(connectionProperties);
        application.init();
        String aclId;
        try {
            UserServer userServer = client.getUserServer();
            Caller admin = userServer.loginAndMerge("sysadmin", "sysadmin", null);
            Acl acl = userServer.createAcl(admin.getUserId());
            AclEntry entry = new AclEntry(admin.getUserId());
            entry.addPermission("1READ");
            acl.addEntry(entry, admin);
            aclId = String.valueOf(acl.getAclId().getAclIdInt());
        } finally {
            application.destroy();
        }

        File files = new File(getTempDir(), "files");
        files.mkdirs();
        write(new File(files, "report.txt"), "the report");
        _webApp = new DorvaviaWebApp(new File(getTempDir(), "dorvavia"));
        _base = _webApp.start(_hub, ""
            + filter("caller", SetCurrentCallerFilter.class, "/*", "createUserFactory", "true")
            + filter("loggedIn", LoggedInFilter.class, "/members/*", "RedirectURL", "/dorvavia/login.html")
            + filter("reader", AclPermissionFilter.class, "/members/*", "AclId", aclId, "Permission", "1READ")
            + filter("writer", AclPermissionFilter.class, "/writers/*", "AclId", aclId, "Permission", "1WRITE")
            + servlet("user", UserServlet.class, "/user", "x", "x")
            + servlet("files", ProtectedFileDispatcher.class, "/files/*", "protectedfile.root", files.getPath(),
                ProtectedFileDispatcher.PROT_LOGIN_PAGE, "login.html")
            + "<servlet-mapping><servlet-name>files</servlet-name><url-pattern>/members/*</url-pattern>"
            + "<url-pattern>/writers/*</url-pattern></servlet-mapping>"
            + "<servlet-mapping><servlet-name>user</servlet-name><url-pattern>/cm/*</url-pattern></servlet-mapping>");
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

    public void testLoginAndLogoutSetTheSessionAndTheFiltersSendOthersToTheLoginPage() throws Exception
    {
        // the first visit makes an anonymous user, whom the login then merges into sysadmin
        HttpURLConnection c = get("/members/report.txt");
        keepCookies(c);
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/dorvavia/login.html"));
        c = get("/files/report.txt");
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location")
            .endsWith("/dorvavia/login.html?returnPath=%2Fdorvavia%2Ffiles"));
        c = get("/cm/");
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location")
            .endsWith("/dorvavia/login.html?returnPath=%2Fdorvavia%2Fcm"));

        c = post("/login", "j_username=sysadmin&j_password=sysadmin&j_uri=%2Fdorvavia%2Fmembers%2Freport.txt");
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/dorvavia/members/report.txt"));
        keepCookies(c);
        assertTrue(_cookies.toString(), _cookies.contains("userId=98"));
        String sessionKey = cookie("sessionKey");
        assertTrue(_cookies.toString(), sessionKey.length() > 0);

        // sysadmin is let through as far as the ACL allows; a garbled session key is no login
        c = get("/members/report.txt");
        assertEquals(200, c.getResponseCode());
        assertEquals("the report", read(c.getInputStream()));
        assertEquals(200, get("/cm/").getResponseCode());
        assertEquals(403, get("/writers/report.txt").getResponseCode());
        _cookies.set(_cookies.indexOf("sessionKey=" + sessionKey), "sessionKey=AAAA");
        assertEquals(302, get("/members/report.txt").getResponseCode());
        assertEquals(302, get("/files/_uid_98/AAAAA/report.txt").getResponseCode());
        _cookies.set(_cookies.indexOf("sessionKey=AAAA"), "sessionKey=" + sessionKey);

        keepCookies(get("/login?invalidate=true"));
        assertFalse(sessionKey.equals(cookie("sessionKey")));
        c = get("/members/report.txt");
        assertEquals(302, c.getResponseCode());
        assertEquals(302, get("/cm/").getResponseCode());
    }

    public void testWrongPasswordGoesBackToTheLoginPage() throws Exception
    {
        HttpURLConnection c = post("/login", "j_username=sysadmin&j_password=wrong&j_uri=http%3A%2F%2Felsewhere%2Fx");
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.contains("/dorvavia/login.html?returnPath=login.html%3FloggedIn%3Dtrue"
            + "&accessMessage=user.msg.InvalidLoginCredentials"));
        assertNull(c.getHeaderField("Set-Cookie"));
    }

    public void testUserServletAndFileDispatcherTurnAwayUnknownCallers() throws Exception
    {
        String out = read(get("/user?client=sysadmin&clientPassword=bad&method=login").getInputStream());
        assertTrue(out, out.startsWith("status=ERROR could not login client"));
        assertEquals(302, get("/files/_uid_98/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA/report.txt").getResponseCode());
        try {
            get("/files").getResponseCode();
        } catch (java.io.IOException expected) {
        }
    }

    public void testUserIdMainChecksTheCharacters() throws Exception
    {
        String out = new JavaMain(getTempDir(), UserId.class.getName(), new String[0]).run("");
        assertTrue(out, out.contains("012789abcxyzABCXYZ -> ok"));
        assertTrue(out, out.contains("0/. -> fail: bad char at index 1 of: 0/."));
        assertTrue(out, out.contains("z{| -> fail: bad char at index 1 of: z{|"));
        assertTrue(out, out.contains("01234567890123456789012345678912 -> ok"));
        assertTrue(out, out.contains("012345678901234567890123456789123 -> fail"));
    }

    private static String filter(String name, Class<?> filterClass, String path, String... params)
    {
        return "<filter><filter-name>" + name + "</filter-name><filter-class>" + filterClass.getName()
            + "</filter-class>" + initParams(params) + "</filter><filter-mapping><filter-name>" + name
            + "</filter-name><url-pattern>" + path + "</url-pattern></filter-mapping>";
    }

    private static String servlet(String name, Class<?> servletClass, String path, String... params)
    {
        String xml = "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + servletClass.getName()
            + "</servlet-class>" + initParams(params);
        return xml + "</servlet><servlet-mapping><servlet-name>" + name
            + "</servlet-name><url-pattern>" + path + "</url-pattern></servlet-mapping>";
    }

    private static String initParams(String... params)
    {
        String xml = "";
        for (int i = 0; i < params.length; i += 2) {
            xml += "<init-param><param-name>" + params[i] + "</param-name><param-value>" + params[i + 1]
                + "</param-value></init-param>";
        }
        return xml;
    }

    private String cookie(String name)
    {
        for (String cookie : _cookies) {
            if (cookie.startsWith(name + "=")) {
                return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    private HttpURLConnection get(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        for (String cookie : _cookies) {
            c.addRequestProperty("Cookie", cookie);
        }
        return c;
    }

    private HttpURLConnection post(String path, String form) throws Exception
    {
        HttpURLConnection c = get(path);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return c;
    }

    private void keepCookies(HttpURLConnection c) throws Exception
    {
        c.getResponseCode();
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                String cookie = setCookie.split(";")[0];
                String name = cookie.substring(0, cookie.indexOf('=') + 1);
                for (int i = _cookies.size() - 1; i >= 0; i--) {
                    if (_cookies.get(i).startsWith(name)) {
                        _cookies.remove(i);
                    }
                }
                _cookies.add(cookie);
            }
        }
    }

    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static void write(File file, String text) throws Exception
    {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
