/*
 * Runs the web services end to end against a real hub. Before any test, a temporary hub is
 * started, system and example content is imported, a guest user is registered, and the web
 * application is started against the hub with two extra context parameters. Each test speaks plain
 * HTTP through request, which flattens the status, the Location and ETag headers and the body into
 * one string. That lets assertions use startsWith and contains, and login supplies form-login
 * cookies. All tests share the hub's content, and each creates its content under its own external
 * id.
 */
package com.dorvavia.cm.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.filter.state.ModerationState;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.user.server.User;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web services as the dorvavia web application (its web.xml) serves them against the hub, with
 * the web services' system content imported and a user "guest" who may read but not write.
 */
public class WebServicesWebTest
{
    private static final String ADMIN = "Basic c3lzYWRtaW46c3lzYWRtaW4="; // sysadmin:sysadmin
    /**
     * Matches the user name and password registered for guest in start.
     */
    private static final String GUEST = "Basic Z3Vlc3Q6c2VjcmV0"; // guest:secret

    private static HubServer _hub;
    private static DorvaviaWebApp _webApp;
    private static String _base;
    private static CmClient _client;
    private static StandardApplication _application;

    @BeforeClass
    public static void start() throws Exception
    {
        // One new temporary directory per run holds the hub's data, the web application and the
        // temporary file service's files. stop does not delete it.
        File dir = Files.createTempDirectory("webservices").toFile();
        _hub = new HubServer(new File(dir, "hub"));
        _hub.start();
        // _client stays connected through this application until stop destroys it.
        // moderationWebService reads content through _client directly.
        _application = new StandardApplication("import");
        _client = _hub.connect(_application);
        PolicyCMServer cmServer = HubServer.login(_client);
        // the comment's template names the admin GUI's output templates
        HubServer.importContent(cmServer, new String[] { "/com/dorvavia/cm/app/system-content.xml",
            "/com/dorvavia/cm/app/system-content-admin.xml", "/com/dorvavia/cm/webservice/content.xml",
            "/com/dorvavia/metadata/templates.xml", "/com/dorvavia/metadata/content.xml",
            "/com/dorvavia/siteengine/content.xml" });
        // Tests expect guest to authenticate but be refused locking with 403 and moderating with
        // 403 and a message.
        User guest = _client.getUserServer().createUser();
        guest.register("guest", "secret");

        _webApp = new DorvaviaWebApp(new File(dir, "dorvavia"));
        // The string is context-param elements: it turns the statistics server off and points the
        // temporary file service, used by dataApi, at dir/files. The returned base URL is what
        // request and login put in front of every path.
        _base = _webApp.start(_hub, "<context-param><param-name>statisticsServerEnabled</param-name>"
            + "<param-value>false</param-value></context-param><context-param><param-name>"
            + "temporary-file-service-directory</param-name><param-value>" + new File(dir, "files")
            + "</param-value></context-param>");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // try/finally stops the hub even if stopping the web application or destroying the
        // application throws. _webApp is null when start failed before creating it.
        try {
            if (_webApp != null) {
                _webApp.stop();
            }
            _application.destroy();
        } finally {
            _hub.stop();
        }
    }

    /** Content XML in and out, an Atom feed to publish to and unpublish from, service documents. */
    @Test
    public void contentXmlWebService() throws Exception
    {
        // A created content is answered with 201 and a tag id whose part after the last colon is
        // the numeric content id. The regex captures that id for later paths.
        String created = request("POST", "/webservice/content", "application/dorvavia-content+xml",
            article("ws.test.article", "first"), "Authorization", ADMIN);
        assertTrue(created, created.startsWith("201 "));
        String id = GuiPages.find(created, "<id>tag:[^:]*:([0-9.]+)</id>");

        // The same content is read by external id here and by numeric id below. The Accept header
        // selects the content XML format.
        String xml = request("GET", "/webservice/content/ws.test.article", null, null, "Authorization", ADMIN,
            "Accept", "application/dorvavia-content+xml");
        assertTrue(xml, xml.contains("<component group=\"body\" name=\"value\">first</component>"));
        // The ETag is sent back as If-Match, so the PUT must match the version just read.
        String etag = GuiPages.find(xml, "ETag: (\"[^\"]*\")");
        String updated = request("PUT", "/webservice/content/" + id, "application/dorvavia-content+xml",
            article("ws.test.article", "second"), "Authorization", ADMIN, "If-Match", etag);
        assertTrue(updated, updated.startsWith("200 "));
        assertTrue(request("GET", "/webservice/content/" + id, null, null, "Authorization", ADMIN, "Accept",
            "application/dorvavia-content+xml").contains(">second</component>"));

        // createContent makes a second content whose id, placed between /webservice/feed/ and
        // /default, names the feed.
        String page = "/webservice/feed/" + createContent("ws.test.page") + "/default";
        // The part of the tag id after its last colon is the content to publish on the feed.
        String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>tag:localhost,2026-01-01:" + id + "</id></entry>";
        assertTrue(request("POST", page, "application/atom+xml", entry, "Authorization", ADMIN).startsWith("200 "));
        String feed = request("GET", page, null, null, "Authorization", ADMIN);
        assertTrue(feed, feed.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\">") && feed.contains(":" + id + "</id>"));
        // Entries are deleted by position. /0 is the first, and here the only, entry, and success
        // is 204.
        assertTrue(request("DELETE", page + "/0", null, null, "Authorization", ADMIN).startsWith("204 "));
        assertTrue(!request("GET", page, null, null, "Authorization", ADMIN).contains(":" + id + "</id>"));

        // Each of these services must answer with an Atom publishing service document for the
        // article.
        for (String service : new String[] { "sources", "subpages", "sites" }) {
            String document = request("GET", "/webservice/" + service + "/" + id, null, null, "Authorization", ADMIN);
            assertTrue(document, document.contains("<service xmlns=\"http://www.w3.org/2007/app\">"));
        }
        // the sources of the example site's landing page
        String sources = request("GET", "/webservice/sources/site.example.topics", null, null, "Authorization", ADMIN);
        assertTrue(sources, sources.startsWith("200 ") && sources.contains("<service xmlns=\"http://www.w3.org/2007/app\">"));
        // A Basic header that is not the sysadmin one must give 401. substring(0, 4) keeps the
        // status and the space that request puts after it.
        assertEquals("401 ", request("GET", "/webservice/content/" + id, null, null, "Authorization",
            "Basic c3lzYWRtaW46d3Jvbmc=").substring(0, 4));
        // An unknown external id gives 404.
        assertEquals("404 ", request("GET", "/webservice/content/no.such.content", null, null, "Authorization",
            ADMIN).substring(0, 4));
    }

    /** Lock, list, steal and unlock as the logged-in user (the login cookie). */
    @Test
    public void lockWebService() throws Exception
    {
        // The lock service is reached with the form login's cookies rather than Basic credentials.
        // The content goes in the cid query parameter.
        String id = createContent("ws.test.locked");
        String cookies = login("sysadmin", "sysadmin");
        assertTrue(request("POST", "/lockservice?cid=" + id + "&timeout=60000", "application/json", "", "Cookie",
            cookies).contains("\"contentId\":\"" + id + "\""));
        // GET lists locks keyed by content id, each with the user holding it.
        assertTrue(request("GET", "/lockservice?cid=" + id, null, null, "Cookie", cookies)
            .contains("\"" + id + "\":{\"locker\":\"sysadmin\""));
        assertTrue(request("PUT", "/lockservice?cid=" + id + "&timeout=60000", "application/json", "", "Cookie",
            cookies).startsWith("200 "));
        // After DELETE releases the lock with 204, GET lists an empty object and a PUT on the now
        // unlocked content gives 409.
        assertTrue(request("DELETE", "/lockservice?cid=" + id, "application/json", null, "Cookie", cookies)
            .startsWith("204 "));
        assertTrue(request("GET", "/lockservice?cid=" + id, null, null, "Cookie", cookies).endsWith("{}"));
        assertTrue(request("PUT", "/lockservice?cid=" + id + "&timeout=60000", "application/json", "", "Cookie",
            cookies).startsWith("409 "));

        // guest logs in but may not lock, which gives 403. With no credentials at all the service
        // answers 401.
        assertTrue(request("POST", "/lockservice?cid=" + id, "application/json", "", "Cookie",
            login("guest", "secret")).startsWith("403 "));
        assertTrue(request("GET", "/lockservice?cid=" + id, null, null).startsWith("401 "));
    }

    /** A token by logging in, a temporary file, content created, read and updated as a custom model. */
    @Test
    public void dataApi() throws Exception
    {
        // The token comes from posting username and password as JSON, and every later call sends
        // it in X-Auth-Token.
        String token = GuiPages.find(request("POST", "/data/security/token", "application/json",
            "{\"username\":\"sysadmin\",\"password\":\"sysadmin\"}"), "\"token\":\"([^\"]*)\"");

        // Uploads plain text as a temporary file. The Location header ends with a name of 32 hex
        // digits.
        String file = request("POST", "/data/file/tmp", "text/plain", "temporary", "X-Auth-Token", token);
        assertTrue(file, file.startsWith("201 "));
        // The replaceAll keeps the status and drops everything up to the blank line, which is the
        // header lines, so only status and body remain.
        assertEquals("200 temporary", request("GET", "/data/file/tmp/" + GuiPages.find(file, "Location: .*/([0-9a-f]{32})"),
            null, null, "X-Auth-Token", token).replaceAll("(?s)^(\\d+ ).*\n\n", "$1"));

        String created = request("POST", "/data/content", "application/json",
            "{\"contentData\":{\"_type\":\"p.webservice.Content\"}}", "X-Auth-Token", token, "Accept", "application/json");
        assertTrue(created, created.startsWith("201 "));
        // The captured path leaves out the leading context path, because request adds _base, which
        // already contains it.
        String location = GuiPages.find(created, "Location: /dorvavia(/data/content/contentid/[0-9.]+)");
        String read = request("GET", location, null, null, "X-Auth-Token", token, "Accept", "application/json");
        assertTrue(read, read.contains("\"contentData\":{\"_type\":\"p.webservice.Content\"}"));
        String id = GuiPages.find(read, "\"id\":\"([0-9.]+)\"");
        // The last segment of Location is sent as the If-Match version.
        String version = location.substring(location.lastIndexOf('/') + 1);
        String updated = request("PUT", "/data/content/contentid/" + id, "application/json",
            "{\"contentData\":{\"_type\":\"p.webservice.Content\"}}", "X-Auth-Token", token, "Accept", "application/json",
            "If-Match", version);
        // A successful update must not return the old version as its ETag. A second PUT with that
        // stale version then gets 409.
        assertTrue(updated, updated.startsWith("200 ") && !updated.contains("ETag: " + version + "\n"));
        assertTrue(request("PUT", "/data/content/contentid/" + id, "application/json",
            "{\"contentData\":{\"_type\":\"p.webservice.Content\"}}", "X-Auth-Token", token, "If-Match", version)
            .startsWith("409 "));

        // A token that names no live session is refused with 401.
        assertTrue(request("GET", location, null, null, "X-Auth-Token", "98::nosession").startsWith("401 "));
    }

    /** The taxonomies, a taxonomy's dimensions, and an entity added to an enumerable dimension. */
    @Test
    public void metadataService() throws Exception
    {
        String token = GuiPages.find(request("POST", "/data/security/token", "application/json",
            "{\"username\":\"sysadmin\",\"password\":\"sysadmin\"}"), "\"token\":\"([^\"]*)\"");
        // Without an Accept header the structure comes back as XML. With application/json the same
        // resource is JSON.
        String structure = request("GET", "/metadata/structure", null, null, "X-Auth-Token", token);
        assertTrue(structure, structure.contains("<taxonomy id=\"p.metadata.Example\" name=\"Example\">"));
        assertTrue(request("GET", "/metadata/structure/p.metadata.Example", null, null, "X-Auth-Token", token, "Accept",
            "application/json").contains("\"dimensions\":[{\"id\":\"p.metadata.Subjects\",\"name\":\"Subjects\""));

        // Posting an entity to a taxonomy's dimension creates it with a generated id, which the
        // 201 body returns.
        String added = request("POST", "/metadata/structure/p.metadata.Example/p.metadata.Subjects", "application/xml",
            "<entity name=\"Sports\"/>", "X-Auth-Token", token);
        assertTrue(added, added.startsWith("201 "));
        String entity = GuiPages.find(added, "<entity id=\"([^\"]+)\" name=\"Sports\"");
        assertTrue(request("GET", "/metadata/structure/p.metadata.Subjects", null, null, "X-Auth-Token", token)
            .contains("<entity id=\"" + entity + "\" name=\"Sports\">"));
        // Posting an entity whose id already exists gives 409.
        assertTrue(request("POST", "/metadata/structure/p.metadata.Subjects", "application/xml",
            "<entity id=\"" + entity + "\" name=\"Again\"/>", "X-Auth-Token", token).startsWith("409 "));
        assertTrue(request("GET", "/metadata/structure/no.such.entity", null, null, "X-Auth-Token", token)
            .startsWith("404 "));
        // Without a token the metadata service answers 401.
        assertTrue(request("GET", "/metadata/structure", null, null).startsWith("401 "));
    }

    /** The user's sites, a batch state change, and one refused to a user without write permission. */
    @Test
    public void moderationWebService() throws Exception
    {
        String id = createContent("ws.test.comment", "p.moderation.Comment");
        assertTrue(request("GET", "/moderation/users/current/sites", null, null, "Authorization", ADMIN)
            .contains("\"size\":"));
        // The form body maps a content id to its target state. guest is refused with 403 and a
        // message naming that id.
        String refused = request("POST", "/moderation/moderatable/batch/state", "application/x-www-form-urlencoded",
            id + "=REJECTED", "Authorization", GUEST);
        assertTrue(refused, refused.startsWith("403 ") && refused.contains("is not allowed to moderate id " + id));
        assertTrue(request("POST", "/moderation/moderatable/batch/state", "application/x-www-form-urlencoded",
            id + "=ACCEPTED", "Authorization", ADMIN).startsWith("204 "));
        // The state is read back through the hub client rather than the web service, so it shows
        // what was stored.
        assertEquals(ModerationState.State.ACCEPTED,
            new ModerationState().getState(_client.getCMServer().getContent(new ExternalContentId("ws.test.comment"))));
    }

    /**
     * Creates content as sysadmin from article's XML, with another input template if one is given,
     * and returns the numeric id from the reply's tag id. Only the first vararg is used.
     */
    private static String createContent(String externalId, String... inputTemplate) throws Exception
    {
        String xml = article(externalId, "text");
        if (inputTemplate.length > 0) {
            // replace substitutes every occurrence, and article's XML contains the template's
            // external id exactly once.
            xml = xml.replace("p.webservice.Content", inputTemplate[0]);
        }
        return GuiPages.find(request("POST", "/webservice/content",
            "application/dorvavia-content+xml", xml, "Authorization", ADMIN), "<id>tag:[^:]*:([0-9.]+)</id>");
    }

    private static String article(String externalId, String body)
    {
        // The content gets the given external id, input template p.webservice.Content and security
        // parent p.RootDepartment. body is inserted as is, so it must not contain XML markup.
        return "<content xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><metadata><contentid><major>Article</major>"
            + "<externalid>" + externalId + "</externalid></contentid><input-template><externalid>p.webservice.Content"
            + "</externalid></input-template><security-parent><externalid>p.RootDepartment</externalid>"
            + "</security-parent></metadata><component group=\"body\" name=\"value\">" + body + "</component></content>";
    }

    private static String login(String user, String password) throws Exception
    {
        // Redirects are turned off so the Set-Cookie headers read are those of the login reply
        // itself, not of the page it redirects to.
        HttpURLConnection c = (HttpURLConnection) new URL(_base + "/login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("j_username=" + user + "&j_password=" + password + "&j_uri=x").getBytes("UTF-8"));
        StringBuilder cookies = new StringBuilder();
        // Keeps only the name=value part of each Set-Cookie and joins the parts with "; " into a
        // Cookie header value. A reply without Set-Cookie makes get return null and the loop
        // throw.
        for (String setCookie : c.getHeaderFields().get("Set-Cookie")) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(setCookie.split(";")[0]);
        }
        return cookies.toString();
    }

    /**
     * The status, the headers as "Name: value" lines, an empty line and the body; the status alone first.
     */
    private static String request(String method, String path, String contentType, String body, String... headers)
        throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(true);
        // headers are name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Content-Type is set after the extra headers, so it replaces any Content-Type passed
        // among them.
        if (contentType != null) {
            c.setRequestProperty("Content-Type", contentType);
        }
        // A null body sends nothing. An empty string still opens output, as the lock service POSTs
        // and PUTs need.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // getResponseCode sends the request. The status is followed by a space so callers can
        // test, for example, startsWith("201 ").
        StringBuilder reply = new StringBuilder().append(c.getResponseCode()).append(' ');
        for (String name : new String[] { "Location", "ETag" }) {
            if (c.getHeaderField(name) != null) {
                reply.append('\n').append(name).append(": ").append(c.getHeaderField(name));
            }
        }
        String read = AdminGui.read(c);
        // Everything up to and including the first space of what AdminGui.read returns is dropped,
        // and the rest becomes the body after the blank line.
        return reply.append("\n\n").append(read.substring(read.indexOf(' ') + 1)).toString();
    }
}
