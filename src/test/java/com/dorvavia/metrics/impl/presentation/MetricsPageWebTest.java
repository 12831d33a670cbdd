/*
 * Starts the full web application in a temporary directory, logs in through the form login and
 * checks that admin GUI requests show up in the metrics list, in its text view and in its chart
 * page. A cookie manager carries the session between the plain URL connections.
 */
package com.dorvavia.metrics.impl.presentation;

import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.TestBase;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The dorvavia web application times the admin GUI's requests (MetricsFilter) and shows them on its
 * metrics page.
 */
public class MetricsPageWebTest extends TestBase
{
    public void testGuiRequestsTimedAndShown() throws Exception
    {
        DorvaviaWebApp webApp = new DorvaviaWebApp(getTempDir());
        // Installed as the JVM-wide default so the session cookie set during login is sent again
        // on the later metrics requests.
        CookieHandler.setDefault(new CookieManager());
        try {
            String base = webApp.start("");
            // Requesting the protected content first gives the session that the form login below
            // completes.
            readFully(new URL(base + "/cm/content").openStream());
            HttpURLConnection login = (HttpURLConnection) new URL(base + "/login").openConnection();
            login.setDoOutput(true);
            OutputStream out = login.getOutputStream();
            // The form fields carry the user, the password and the URL-encoded target path to open
            // after login.
            out.write("j_username=sysadmin&j_password=sysadmin&j_uri=%2Fdorvavia%2Fcm%2Fcontent".getBytes("UTF-8"));
            out.close();
            // Reading the response code is what actually sends the POST and finishes the login.
            login.getResponseCode();

            String list = readFully(new URL(base + "/metrics").openStream());
            assertTrue(list, list.contains("dorvavia, delta"));
            String text = readFully(new URL(base + "/metrics?name=dorvavia&op=delta&res=hour&fmt=text").openStream());
            // Worked match: the text must contain "gui" as link text followed by a space, a count
            // from 1 upward written without leading zero, and another space; (?s) lets ".*" cross
            // line breaks.
            assertTrue(text, text.matches("(?s).*>gui</a> [1-9]\\d* .*"));
            // the list's graph links: a page that draws the servlet's chart data
            String graph = readFully(new URL(base + "/metrics?name=dorvavia&op=delta&res=hour&col=1&template=amcolumn-overview.html").openStream());
            // The chart page must point back at the servlet's data mode with the same name, op and
            // resolution, and must contain the client-side XML parsing it uses to draw.
            assertTrue(graph, graph.contains("?mode=data&submode=dist&name=dorvavia&op=delta&res=hour&") && graph.contains("DOMParser"));
        } finally {
            // Resetting the default handler keeps these cookies out of other tests in the same
            // JVM.
            CookieHandler.setDefault(null);
            webApp.stop();
        }
    }
}
