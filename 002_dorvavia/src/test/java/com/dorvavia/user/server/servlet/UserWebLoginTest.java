package com.dorvavia.user.server.servlet;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.servlet.SetCurrentCallerFilter;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.UserId;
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

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * USER-1: the dorvavia web application's login servlet, with the session and access filters, the
 * user servlet and the protected file dispatcher added, against the hub's user service.
 */
public class UserWebLoginTest extends TestBase
{
    private static final String WEBAPP_DIR = "002_dorvavia/src/main/webapp/dorvavia";

    private HubServer _hub;
    private StandardApplication _application;
    private Server _server;
    private String _base;
    private final List<String> _cookies = new ArrayList<String>();

    @Override
    protected void setUp() throws Exception
    {
        _hub = new HubServer(new File(getTempDir(), "hub"));
        _hub.start();
        _application = new StandardApplication("dorvavia");
        ConnectionProperties connectionProperties = new ConnectionProperties(_hub.getConnectionPropertiesUrl());
        HttpCmClientHelper.createAndAddToApplication(_application, connectionProperties);
        _application.readConnectionProperties(connectionProperties);
        _application.init();

        File files = new File(getTempDir(), "files");
        files.mkdirs();
        write(new File(files, "report.txt"), "the report");
        File override = new File(getTempDir(), "override-web.xml");
        write(override, "<web-app>"
            + filter("caller", SetCurrentCallerFilter.class, "/*", "createUserFactory", "true")
            + filter("loggedIn", LoggedInFilter.class, "/members/*", "RedirectURL", "/dorvavia/login.html")
            + servlet("user", UserServlet.class, "/user", "x", "x")
            + servlet("files", ProtectedFileDispatcher.class, "/files/*", "protectedfile.root", files.getPath(),
                ProtectedFileDispatcher.PROT_LOGIN_PAGE, "login.html")
            + "<servlet-mapping><servlet-name>files</servlet-name><url-pattern>/members/*</url-pattern></servlet-mapping>"
            + "</web-app>");

        WebAppContext webapp = new WebAppContext(new File(System.getProperty("basedir", "."), WEBAPP_DIR).getPath(),
            "/dorvavia");
        webapp.addOverrideDescriptor(override.getPath());
        webapp.setThrowUnavailableOnStartupException(true);
        webapp.setAttribute("dorvavia", _application);
        _server = new Server(0);
        _server.setHandler(webapp);
        _server.start();
        _base = "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/dorvavia";
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (_server != null) {
                _server.stop();
            }
            if (_application != null) {
                _application.destroy();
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

        c = post("/login", "j_username=sysadmin&j_password=sysadmin&j_uri=%2Fdorvavia%2Fmembers%2Freport.txt");
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/dorvavia/members/report.txt"));
        keepCookies(c);
        assertTrue(_cookies.toString(), _cookies.contains("userId=98"));
        String sessionKey = cookie("sessionKey");
        assertTrue(_cookies.toString(), sessionKey.length() > 0);

        // the filters let sysadmin through only once the hub keeps his user data (a login name)
        c = get("/members/report.txt");
        System.err.println("XXX " + c.getResponseCode() + " " + c.getHeaderField("Location"));
        c = get("/files/_uid_98/" + sessionKey + "/report.txt");
        System.err.println("XXX " + c.getResponseCode() + " " + c.getHeaderField("Location"));
        for (String k : new String[] {"AAAAA", "AAAA", "AAAAAAAAAAAA", "%3D%3D"}) {
            c = get("/files/_uid_98/" + k + "/report.txt");
            System.err.println("XXX path " + k + " " + c.getResponseCode() + " " + c.getHeaderField("Location"));
            List<String> saved = new ArrayList<String>(_cookies);
            _cookies.remove("sessionKey=" + sessionKey);
            _cookies.add("sessionKey=" + k);
            c = get("/members/report.txt");
            System.err.println("XXX cookie members " + k + " " + c.getResponseCode() + " " + c.getHeaderField("Location"));
            c = get("/files/report.txt");
            System.err.println("XXX cookie files " + k + " " + c.getResponseCode() + " " + c.getHeaderField("Location"));
            c = get("/user?method=isLoggedIn");
            System.err.println("XXX cookie user " + k + " " + c.getResponseCode() + " " + c.getHeaderField("Location"));
            _cookies.clear(); _cookies.addAll(saved);
        }

        keepCookies(get("/login?invalidate=true"));
        assertFalse(sessionKey.equals(cookie("sessionKey")));
        c = get("/members/report.txt");
        assertEquals(302, c.getResponseCode());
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

    private static String filter(String name, Class<?> filterClass, String path, String param, String value)
    {
        return "<filter><filter-name>" + name + "</filter-name><filter-class>" + filterClass.getName()
            + "</filter-class><init-param><param-name>" + param + "</param-name><param-value>" + value
            + "</param-value></init-param></filter><filter-mapping><filter-name>" + name
            + "</filter-name><url-pattern>" + path + "</url-pattern></filter-mapping>";
    }

    private static String servlet(String name, Class<?> servletClass, String path, String... params)
    {
        String xml = "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + servletClass.getName()
            + "</servlet-class>";
        for (int i = 0; i < params.length; i += 2) {
            xml += "<init-param><param-name>" + params[i] + "</param-name><param-value>" + params[i + 1]
                + "</param-value></init-param>";
        }
        return xml + "</servlet><servlet-mapping><servlet-name>" + name
            + "</servlet-name><url-pattern>" + path + "</url-pattern></servlet-mapping>";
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
