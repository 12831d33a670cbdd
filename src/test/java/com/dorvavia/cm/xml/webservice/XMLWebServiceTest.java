/*
 * Starts the dorvavia web application for each test and calls its import and export servlets over
 * HTTP, passing the user name and password as query parameters. call requires status 200 before
 * reading the body, and the wrong-password test reads only the status.
 */
package com.dorvavia.cm.xml.webservice;

import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.TestBase;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImportServlet and ExportServlet of the dorvavia web application, over HTTP against the hub.
 */
public class XMLWebServiceTest extends TestBase
{
    private static final String LOGIN = "username=sysadmin&password=sysadmin";

    private DorvaviaWebApp webApp;
    private String base;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // web.xml's DorvaviaServletContextListener starts the application
        webApp = new DorvaviaWebApp(getTempDir());
        // start returns the base URL that every request path is appended to.
        base = webApp.start("");
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            webApp.stop();
        } finally {
            super.tearDown();
        }
    }

    public void testImportThenExport() throws Exception
    {
        // PUT with result=true asks for the import result in the response body; its major is
        // reported as the number 1 for Article.
        String result = call("PUT", "/import?result=true&" + LOGIN, "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\">"
            + "<content><metadata><contentid><major>Article</major><externalid>cm4.article</externalid></contentid>"
            + "</metadata><component group=\"test\" name=\"text\">over http</component></content></batch>");
        assertTrue(result, result.contains("<importresult"));
        assertTrue(result, result.contains("<major>1</major>"));

        // Exports the content just imported, found by its external id.
        String exported = call("GET", "/export?externalid=cm4.article&" + LOGIN, null);
        assertTrue(exported, exported.contains("cm4.article"));
        assertTrue(exported, exported.contains("over http"));
    }

    public void testWrongPasswordIsUnauthorized() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(base
            + "/export?externalid=cm4.article&username=sysadmin&password=wrong").openConnection();
        // A wrong password must give 401.
        assertEquals(401, connection.getResponseCode());
    }

    private String call(String method, String path, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            // Output must be enabled before getOutputStream, and only when there is a body.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Checked before reading, because getInputStream throws for error statuses such as 401.
        assertEquals(200, connection.getResponseCode());
        return readFully(connection.getInputStream());
    }
}
