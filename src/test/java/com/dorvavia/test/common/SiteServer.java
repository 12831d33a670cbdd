package com.dorvavia.test.common;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The site web application (webapp/site at "/") on a free port over a hub of its own, both under dir. The site's
 * content names the example site's host http://localhost:8090, which is set to the site's own URL as it is imported.
 * Pages are read as "status body", redirects as "status Location".
 */
public class SiteServer
{
    public static final String WEBAPP_DIR = "src/main/webapp/site";

    private final File _dir;
    private final HubServer _hub;
    private final String _url;
    private DorvaviaWebApp _site;

    public SiteServer(File dir) throws Exception
    {
        _dir = dir;
        _hub = new HubServer(new File(dir, "hub"));
        _url = "http://localhost:" + TestBase.freePort();
    }

    /**
     * Starts the hub, imports the resources into it in order (each pair of replacements, from and to, made in their
     * text), runs check with the hub's client and starts the site; returns what check returned.
     */
    public <T> T start(String[] resources, String[] replacements, HubServer.Check<T> check) throws Exception
    {
        _hub.start();
        T result = _hub.withClient(cmServer -> {
            String[] all = new String[replacements.length + 2];
            all[0] = "http://localhost:8090";
            all[1] = _url;
            System.arraycopy(replacements, 0, all, 2, replacements.length);
            HubServer.importContent(cmServer, resources, all);
            return check.run(cmServer);
        });
        _site = new DorvaviaWebApp(new File(_dir, "site"), WEBAPP_DIR, "/", new URL(_url).getPort());
        _site.start(_hub, "");
        return result;
    }

    public void stop() throws Exception
    {
        try {
            if (_site != null) {
                _site.stop();
            }
        } finally {
            _hub.stop();
        }
    }

    public HubServer getHub()
    {
        return _hub;
    }

    /**
     * The site's URL, such as http://localhost:port.
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * A connection to path (on the site, or a full URL) that doesn't follow redirects.
     */
    public HttpURLConnection open(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(_url), path).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }

    public String get(String path) throws Exception
    {
        return read(open(path));
    }

    /**
     * Posts the form (name=value&amp;..., URL-encoded) to path.
     */
    public String post(String path, String form) throws Exception
    {
        HttpURLConnection c = open(path);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return read(c);
    }

    /**
     * The content id (major.minor) of the external id.
     */
    public static String id(PolicyCMServer cmServer, String externalId) throws Exception
    {
        return cmServer.findContentIdByExternalId(new ExternalContentId(externalId)).getContentId().getContentIdString();
    }

    public static String read(HttpURLConnection c) throws Exception
    {
        return c.getResponseCode() / 100 == 3 ? c.getResponseCode() + " " + c.getHeaderField("Location") : AdminGui.read(c);
    }
}
