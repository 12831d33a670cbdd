package com.dorvavia.examples.orchid;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TOOL-3: the shipped example content is imported into the hub; a logged-in user opens the GUI's content
 * frame, which shows OHelloEvent, and submits a name to be greeted.
 */
public class OHelloEventWebTest extends TestBase
{
    private HubServer _hub;
    private DorvaviaWebApp _webApp;
    private String _base;
    private final List<String> _cookies = new ArrayList<String>();

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _hub = new HubServer(new File(getTempDir(), "hub"));
        _hub.start();
        StandardApplication application = new StandardApplication("import");
        ConnectionProperties connectionProperties = new ConnectionProperties(_hub.getConnectionPropertiesUrl());
        CmClient client = (CmClient) HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
        application.readConnectionProperties(connectionProperties);
        application.init();
        try {
            PolicyCMServer cmServer = client.getPolicyCMServer();
            cmServer.setCurrentCaller(client.getUserServer().loginAndMerge("sysadmin", "sysadmin", null));
            new DispatchingDocumentImporter(cmServer).importXML(
                getClass().getResourceAsStream("/com/dorvavia/examples/orchid/content.xml"));
        } finally {
            application.destroy();
        }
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

    public void testTheContentFrameGreetsTheSubmittedName() throws Exception
    {
        HttpURLConnection c = request("/login", "j_username=sysadmin&j_password=sysadmin&j_uri=%2Fdorvavia%2Fcm%2Fcontent");
        assertEquals(302, c.getResponseCode());

        // the first visit opens the window, whose frame then shows the example
        String page = read(request("/cm/content", null));
        Matcher window = Pattern.compile("'content\\?owid=([0-9]+)'").matcher(page);
        assertTrue(page, window.find());
        page = read(request("/cm/content?owid=" + window.group(1), null));
        assertTrue(page, page.contains("What is your name? "));
        assertFalse(page, page.contains("Hello"));

        // the frame's form posts the text input and the OK button back
        StringBuilder form = new StringBuilder();
        Matcher input = Pattern.compile("<input[^>]*name=['\"]([^'\"]*)['\"][^>]*>").matcher(page);
        while (input.find()) {
            Matcher value = Pattern.compile("value=['\"]([^'\"]*)['\"]").matcher(input.group());
            String v = input.group().matches(".*type=['\"]text['\"].*") ? "Orchid" : value.find() ? value.group(1) : "";
            form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append('=').append(v);
        }
        page = read(request("/cm/content", form.toString()));
        assertTrue(form + "\n" + page, page.contains("Hello Orchid"));
    }

    private HttpURLConnection request(String path, String form) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        for (String cookie : _cookies) {
            c.addRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                String cookie = setCookie.split(";")[0];
                for (int i = _cookies.size() - 1; i >= 0; i--) {
                    if (_cookies.get(i).startsWith(cookie.substring(0, cookie.indexOf('=') + 1))) {
                        _cookies.remove(i);
                    }
                }
                _cookies.add(cookie);
            }
        }
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception
    {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return c.getResponseCode() + " " + out.toString("UTF-8");
    }
}
