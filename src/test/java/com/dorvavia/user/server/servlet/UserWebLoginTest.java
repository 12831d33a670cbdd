package com.dorvavia.user.server.servlet;

import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.jsp.ServletUserFactorySettings;
import com.dorvavia.user.server.jsp.UserFactory;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mockito.Mockito;

/**
 * The dorvavia web application's login servlet, session and access filters, user servlet and
 * protected file dispatcher as its web.xml registers them, against the hub's user service.
 */
public class UserWebLoginTest extends TestBase
{
    private DorvaviaWebApp _webApp;
    private String _base;
    private final List<String> _cookies = new ArrayList<String>();

    @Override
    protected void setUp() throws Exception
    {
        _webApp = new DorvaviaWebApp(getTempDir());
        // web.xml's servlets and filters; a permission that the administrator lacks at /writers/*
        _base = _webApp.start(""
            + "<filter><filter-name>writer</filter-name><filter-class>" + AclPermissionFilter.class.getName()
            + "</filter-class><init-param><param-name>AclId</param-name><param-value>1</param-value></init-param>"
            + "<init-param><param-name>Permission</param-name><param-value>1APPROVE</param-value></init-param></filter>"
            + "<filter-mapping><filter-name>writer</filter-name><url-pattern>/writers/*</url-pattern></filter-mapping>"
            + "<servlet-mapping><servlet-name>files</servlet-name><url-pattern>/writers/*</url-pattern></servlet-mapping>");
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            _webApp.stop();
        } finally {
            super.tearDown();
        }
    }

    private static final String README = "The files in this directory are served to logged-in users";

    public void testLoginAndLogoutSetTheSessionAndTheFiltersSendOthersToTheLoginPage() throws Exception
    {
        // the first visit makes an anonymous user, whom the login then merges into sysadmin
        HttpURLConnection c = get("/members/readme.txt");
        // Kept so every later request, the login included, belongs to the same session.
        keepCookies(c);
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/dorvavia/login.html"));
        c = get("/files/readme.txt");
        // The login page gets a returnPath here: /files/readme.txt gives /dorvavia/files, encoded
        // as %2Fdorvavia%2Ffiles, and /cm/ gives %2Fdorvavia%2Fcm%2F, while /members gave none.
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location")
            .endsWith("/dorvavia/login.html?returnPath=%2Fdorvavia%2Ffiles"));
        c = get("/cm/");
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location")
            .endsWith("/dorvavia/login.html?returnPath=%2Fdorvavia%2Fcm%2F"));

        // On success the login redirects to j_uri and sets userId and sessionKey cookies; 98 is
        // the sysadmin id that the test expects.
        c = post("/login", "j_username=sysadmin&j_password=sysadmin&j_uri=%2Fdorvavia%2Fmembers%2Freadme.txt");
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/dorvavia/members/readme.txt"));
        keepCookies(c);
        assertTrue(_cookies.toString(), _cookies.contains("userId=98"));
        String sessionKey = cookie("sessionKey");
        assertTrue(_cookies.toString(), sessionKey.length() > 0);

        // sysadmin is let through as far as the ACL allows; a garbled session key is no login
        c = get("/members/readme.txt");
        assertEquals(200, c.getResponseCode());
        assertTrue(readFully(c.getInputStream()).startsWith(README));
        c = get("/cm/");
        assertFalse(String.valueOf(c.getHeaderField("Location")).contains("login.html"));
        // Being logged in is not enough on /writers: the filter asks for 1APPROVE in ACL 1, which
        // the administrator lacks, so the answer is 403.
        assertEquals(403, get("/writers/readme.txt").getResponseCode());
        // With a garbled session key both the members filter and the files path form
        // /_uid_98/<key>/ redirect; the real key is put back for the logout below.
        _cookies.set(_cookies.indexOf("sessionKey=" + sessionKey), "sessionKey=AAAA");
        assertEquals(302, get("/members/readme.txt").getResponseCode());
        assertEquals(302, get("/files/_uid_98/AAAAA/readme.txt").getResponseCode());
        _cookies.set(_cookies.indexOf("sessionKey=AAAA"), "sessionKey=" + sessionKey);

        // invalidate=true logs out; the new sessionKey cookie differs from the old one, and the
        // protected paths redirect again.
        keepCookies(get("/login?invalidate=true"));
        assertFalse(sessionKey.equals(cookie("sessionKey")));
        c = get("/members/readme.txt");
        assertEquals(302, c.getResponseCode());
        assertEquals(302, get("/cm/").getResponseCode());
    }

    public void testWrongPasswordGoesBackToTheLoginPage() throws Exception
    {
        // j_uri names another host; after a wrong password the redirect goes to the login page
        // with the access message instead, and no cookie is set.
        HttpURLConnection c = post("/login", "j_username=sysadmin&j_password=wrong&j_uri=http%3A%2F%2Felsewhere%2Fx");
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.contains("/dorvavia/login.html?returnPath=login.html%3FloggedIn%3Dtrue"
            + "&accessMessage=user.msg.InvalidLoginCredentials"));
        assertNull(c.getHeaderField("Set-Cookie"));
    }

    public void testUserServletLogsInForTheFileDispatcherAndTurnsAwayUnknownCallers() throws Exception
    {
        // the path form splits at '/', which a session key may hold: log in until one has none (for hours every key
        // has one at the same place, from its scrambled expire time: then the path form can't be tried)
        String out;
        String sessionKey;
        int logins = 0;
        do {
            out = readFully(get("/user?client=sysadmin&clientPassword=sysadmin&method=login&loginName=sysadmin"
                + "&password=sysadmin").getInputStream());
            assertTrue(out, out.startsWith("status=OK\nresult=98,"));
            sessionKey = out.substring(out.indexOf(',') + 1).trim();
        } while (sessionKey.contains("/") && ++logins < 20);
        // If all 20 logins gave a key with a slash in it, the path form check is skipped.
        if (!sessionKey.contains("/")) {
            HttpURLConnection c = get("/files/_uid_98/" + sessionKey + "/readme.txt");
            assertEquals(200, c.getResponseCode());
            assertTrue(readFully(c.getInputStream()).startsWith(README));
        }
        // Read through getInputStream, which throws on an HTTP error status, so the failed client
        // login comes as status=ERROR in a normal body.
        out = readFully(get("/user?client=sysadmin&clientPassword=bad&method=login").getInputStream());
        assertTrue(out, out.startsWith("status=ERROR could not login client"));
        assertEquals(302, get("/files/_uid_98/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA/readme.txt").getResponseCode());
        try {
            get("/files").getResponseCode();
        } catch (java.io.IOException expected) {
        }
    }

    public void testUserIdMainChecksTheCharacters() throws Exception
    {
        // One line per sample: the 32-character id passes and the 33-character one fails, so 32 is
        // the longest accepted; / and { fail at index 1.
        String out = new JavaMain(getTempDir(), UserId.class.getName(), new String[0]).run("");
        assertTrue(out, out.contains("012789abcxyzABCXYZ -> ok"));
        assertTrue(out, out.contains("0/. -> fail: bad char at index 1 of: 0/."));
        assertTrue(out, out.contains("z{| -> fail: bad char at index 1 of: z{|"));
        assertTrue(out, out.contains("01234567890123456789012345678912 -> ok"));
        assertTrue(out, out.contains("012345678901234567890123456789123 -> fail"));
    }

    public void testAFilterWithoutCmClientAnswersAnAjaxCallOfNoLoggedInUser() throws Exception
    {
        // a filter whose web application has no CM client goes on with the shared user factory
        FilterConfig config = Mockito.mock(FilterConfig.class);
        Mockito.when(config.getServletContext()).thenReturn(Mockito.mock(ServletContext.class));
        new UserFactory(new ServletUserFactorySettings(config), null);
        UserSessionFilter filter = new UserSessionFilter();
        filter.init(config);

        HttpServletRequest req = Mockito.mock(HttpServletRequest.class);
        Mockito.when(req.getServletPath()).thenReturn("/JSON-RPC");
        HttpServletResponse res = Mockito.mock(HttpServletResponse.class);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Collects what the filter writes to the response so it can be checked.
        Mockito.when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        });
        FilterChain chain = Mockito.mock(FilterChain.class);
        filter.doFilter(req, res, chain);
        // With no logged-in user a /JSON-RPC call gets orchid.NotLongerLoggedIn in the body and
        // the chain is never called.
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("orchid.NotLongerLoggedIn"));
        Mockito.verifyZeroInteractions(chain);
    }

    private String cookie(String name)
    {
        // Returns the value after name= of the first stored match, or null if none.
        for (String cookie : _cookies) {
            if (cookie.startsWith(name + "=")) {
                return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * Nothing is sent yet; each kept cookie goes as its own Cookie header, and redirects are not
     * followed so tests see each 302 and its Location.
     */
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
        // Built on get so the form goes with the same cookies.
        HttpURLConnection c = get(path);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return c;
    }

    private void keepCookies(HttpURLConnection c) throws Exception
    {
        // Makes sure the request has been sent and the headers read before they are looked at.
        c.getResponseCode();
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                // Only name=value before the first semicolon is kept: sessionKey=abc; Path=/
                // becomes sessionKey=abc.
                String cookie = setCookie.split(";")[0];
                // The name keeps its '=', so sessionKey= doesn't match a longer name that starts
                // with sessionKey.
                String name = cookie.substring(0, cookie.indexOf('=') + 1);
                // Walked from the end so a removal doesn't shift entries not yet checked.
                for (int i = _cookies.size() - 1; i >= 0; i--) {
                    if (_cookies.get(i).startsWith(name)) {
                        _cookies.remove(i);
                    }
                }
                _cookies.add(cookie);
            }
        }
    }
}
