package com.dorvavia.cm.xml.webservice;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * CM-4: ImportServlet and ExportServlet of the dorvavia web application, over HTTP against the hub.
 */
public class XMLWebServiceTest extends TestBase
{
    private static final String LOGIN = "username=sysadmin&password=sysadmin";

    private HubServer hub;
    private StandardApplication application;
    private Server server;
    private String base;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        // the application that DorvaviaServletContextListener publishes under p.applicationName
        application = new StandardApplication("dorvavia");
        ConnectionProperties connectionProperties = new ConnectionProperties(hub.getConnectionPropertiesUrl());
        HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
        application.readConnectionProperties(connectionProperties);
        application.init();
        WebAppContext webapp = new WebAppContext(new File(System.getProperty("basedir", "."),
            "002_dorvavia/src/main/webapp/dorvavia").getPath(), "/dorvavia");
        webapp.setThrowUnavailableOnStartupException(true);
        webapp.setAttribute("dorvavia", application);
        server = new Server(0);
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/dorvavia";
    }

    @Override
    protected void tearDown() throws Exception
    {
        server.stop();
        application.destroy();
        hub.stop();
        super.tearDown();
    }

    public void testImportThenExport() throws Exception
    {
        String result = call("PUT", "/import?result=true&" + LOGIN, "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\">"
            + "<content><metadata><contentid><major>Article</major><externalid>cm4.article</externalid></contentid>"
            + "</metadata><component group=\"test\" name=\"text\">over http</component></content></batch>");
        assertTrue(result, result.contains("<importresult"));
        assertTrue(result, result.contains("<major>3</major>"));

        String exported = call("GET", "/export?externalid=cm4.article&" + LOGIN, null);
        assertTrue(exported, exported.contains("cm4.article"));
        assertTrue(exported, exported.contains("over http"));
    }

    public void testWrongPasswordIsUnauthorized() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(base
            + "/export?externalid=cm4.article&username=sysadmin&password=wrong").openConnection();
        assertEquals(401, connection.getResponseCode());
    }

    private String call(String method, String path, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
