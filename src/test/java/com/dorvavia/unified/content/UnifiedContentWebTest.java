/*
 * Starts a hub and a web application in one temporary directory and imports the system content
 * that the data API needs. It then drives the API over HTTP as sysadmin: it takes a token, creates
 * an Article_v1, reads it back at the returned Location and writes it back with a changed body.
 * Last, it checks that a newly registered guest is refused a create. Every call goes through
 * request(), which folds status, Location and body into one string that the assertions and the
 * GuiPages.find patterns read.
 */
package com.dorvavia.unified.content;

import static org.junit.Assert.assertTrue;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.HubServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * An article written as an Article_v1 representation through the data API, read back as one and
 * updated, against the hub with the web services' and the unified content's system content imported.
 */
public class UnifiedContentWebTest
{
    @Test
    public void articleWrittenAndReadAsUnifiedRepresentation() throws Exception
    {
        File dir = Files.createTempDirectory("unified").toFile();
        HubServer hub = new HubServer(new File(dir, "hub"));
        hub.start();
        StandardApplication application = new StandardApplication("import");
        DorvaviaWebApp webApp = new DorvaviaWebApp(new File(dir, "dorvavia"));
        try {
            CmClient client = hub.connect(application);
            PolicyCMServer cmServer = HubServer.login(client);
            HubServer.importContent(cmServer, new String[] { "/com/dorvavia/cm/app/system-content.xml", "/com/dorvavia/cm/app/system-content-admin.xml",
                "/com/dorvavia/cm/webservice/content.xml", "/com/dorvavia/siteengine/content.xml",
                "/com/dorvavia/unified/content.xml" });
            // The fragment handed to start turns statisticsServerEnabled off; the base URL it
            // returns is what request() puts before each path.
            String base = webApp.start(hub, "<context-param><param-name>statisticsServerEnabled</param-name>"
                + "<param-value>false</param-value></context-param>");

            // The token is cut from the login reply's JSON and sent as X-Auth-Token on the calls
            // that follow; a null token sends no such header.
            String token = GuiPages.find(request(base, "POST", "/data/security/token", null,
                "{\"username\":\"sysadmin\",\"password\":\"sysadmin\"}"), "\"token\":\"([^\"]*)\"");
            String created = request(base, "POST", "/data/content", token, "{\"contentData\":{\"_type\":"
                + "\"com.dorvavia.unified.content.Article_v1\",\"title\":\"Unified\",\"body\":\"first\"}}");
            assertTrue(created, created.startsWith("201 "));
            // The pattern keeps the part of Location after /dorvavia, for example
            // /data/content/contentid/1.5, so it can be appended to base like any other path.
            String location = GuiPages.find(created, "Location: /dorvavia(/data/content/contentid/[0-9.]+)");
            String read = request(base, "GET", location, token, null);
            assertTrue(read, read.contains("\"title\":\"Unified\"") && read.contains("\"body\":\"first\""));

            // The update below copies contentData only up to its first closing brace, so it keeps
            // every field only while contentData holds no nested object; replace changes every
            // occurrence of first in that text.
            String id = GuiPages.find(read, "\"id\":\"([0-9.]+)\"");
            // From here on request() sends this as If-Match on every call until it is cleared: the
            // last segment of location, so 1.5 for /data/content/contentid/1.5.
            ifMatch = location.substring(location.lastIndexOf('/') + 1);
            // the representation as read, written back with another body
            String updated = request(base, "PUT", "/data/content/contentid/" + id, token, "{\"contentData\":"
                + GuiPages.find(read, "\"contentData\":(\\{[^}]*\\})").replace("first", "second") + "}");
            assertTrue(updated, updated.startsWith("200 ") && updated.contains("\"body\":\"second\""));

            // a user who may not create content there is refused by the controller's permission check
            client.getUserServer().createUser().register("guest", "secret");
            String guest = GuiPages.find(request(base, "POST", "/data/security/token", null,
                "{\"username\":\"guest\",\"password\":\"secret\"}"), "\"token\":\"([^\"]*)\"");
            // Cleared so that the guest's create carries no If-Match.
            ifMatch = null;
            String refused = request(base, "POST", "/data/content", guest, "{\"contentData\":{\"_type\":"
                + "\"com.dorvavia.unified.content.Article_v1\",\"title\":\"Guest\"}}");
            assertTrue(refused, refused.startsWith("403 ") && refused.contains("Permission denied"));
        } finally {
            // In finally so a failed assertion still frees everything; the web app, started
            // against the hub, is stopped before the application and the hub.
            webApp.stop();
            application.destroy();
            hub.stop();
        }
    }

    /**
     * Shared by every request() call in the class; null sends no If-Match header.
     */
    private static String ifMatch;

    /**
     * Returns the status code and a space, a Location line if there is one, a blank line, then
     * what AdminGui.read returns after its first space.
     */
    private static String request(String base, String method, String path, String token, String body)
        throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so a 201's Location header reaches the caller instead of
        // being fetched.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        if (token != null) {
            c.setRequestProperty("X-Auth-Token", token);
        }
        if (ifMatch != null) {
            c.setRequestProperty("If-Match", ifMatch);
        }
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        StringBuilder reply = new StringBuilder().append(c.getResponseCode()).append(' ');
        if (c.getHeaderField("Location") != null) {
            reply.append("\nLocation: ").append(c.getHeaderField("Location"));
        }
        String read = AdminGui.read(c);
        return reply.append("\n\n").append(read.substring(read.indexOf(' ') + 1)).toString();
    }
}
