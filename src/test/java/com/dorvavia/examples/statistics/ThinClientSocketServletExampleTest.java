/*
 * Starts a statistics server and the statistics web application in an embedded Jetty, both
 * configured from one set of connection settings, then fetches the example servlet's pages over
 * HTTP and checks the links it renders. setUp picks free ports, writes the settings to a
 * properties file whose URL the web application receives, and starts the server before Jetty;
 * tearDown stops them in the reverse order.
 */
package com.dorvavia.examples.statistics;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.statistics.application.StatisticsServerMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The statistics servlet example in the statistics web application (web.xml) in Jetty, reading the
 * statistics server that StatisticsServerMain runs.
 */
public class ThinClientSocketServletExampleTest extends TestBase
{
    private StatisticsServerMain main;
    private Server jetty;
    private String base;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        Properties settings = new Properties();
        settings.setProperty("connectionPropertiesVersion", "1");
        settings.setProperty("statistics.serverUdpSocket.host", "localhost");
        // Binding to port 0 lets the system choose free ports; these sockets are held only long
        // enough to read the port numbers.
        DatagramSocket udp = new DatagramSocket(0);
        ServerSocket tcp = new ServerSocket(0);
        ServerSocket rmi = new ServerSocket(0);
        settings.setProperty("statistics.serverUdpSocket.port", String.valueOf(udp.getLocalPort()));
        // The sockets are closed so the ports are free again when the settings are used;
        // getLocalPort still returns the bound port after close, which is why tcp and rmi can be
        // read below.
        udp.close();
        tcp.close();
        rmi.close();
        settings.setProperty("statistics.serverUrl.url", "tcp://localhost:" + tcp.getLocalPort());
        settings.setProperty("statistics.rmiEnvironment.providerUrl", "rmi://localhost:" + rmi.getLocalPort() + "/");
        File file = new File(getTempDir(), "connection.properties");
        FileOutputStream out = new FileOutputStream(file);
        settings.store(out, null);
        out.close();
        main = new StatisticsServerMain(new File(getTempDir(), "data"), new ConnectionProperties(settings));
        main.start();

        // Set before the first Jetty object is created, since Jetty picks its logging backend from
        // this property when its logging initializes.
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.JavaUtilLog");
        WebAppContext webapp = new WebAppContext(new File(System.getProperty("basedir", "."),
            "src/main/webapp/statistics").getPath(), "/statistics");
        webapp.setInitParameter("p.connectionPropertiesUrl", file.toURI().toString());
        // A web application that fails to start makes jetty.start() throw, so setUp fails instead
        // of the tests meeting an unavailable application.
        webapp.setThrowUnavailableOnStartupException(true);
        jetty = new Server(0);
        jetty.setHandler(webapp);
        jetty.start();
        // Port 0 gave Jetty a free port; the actual one is read back from its first connector.
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/statistics/example";
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The finally stops the statistics server and runs the base tear-down even when stopping
        // Jetty throws; the null checks cover a setUp that failed before assigning them.
        try {
            if (jetty != null) {
                jetty.stop();
            }
        } finally {
            if (main != null) {
                main.stop();
            }
            super.tearDown();
        }
    }

    public void testBrowseAnalyzersAndResolutions() throws Exception
    {
        String page = get("");
        assertTrue(page, page.startsWith("<p>Analyzers: "));
        assertTrue(page, page.contains("<a href=\"?analyzer=article\">article</a>"));
        assertFalse(page, page.contains("Resolutions:"));

        page = get("?analyzer=article");
        assertTrue(page, page.contains("<a href=\"?analyzer=article\"><strong>article</strong></a>"));
        assertTrue(page, page.contains("<a href=\"?analyzer=article&resolution=HOUR\">HOUR</a>"));

        page = get("?analyzer=article&resolution=DAY");
        assertTrue(page, page.contains("<a href=\"?analyzer=article&resolution=DAY\"><strong>DAY</strong></a>"));
        // no page views yet: no table
        assertFalse(page, page.contains("<table>"));
    }

    private String get(String query) throws Exception
    {
        InputStream in = new URL(base + query).openStream();
        try {
            // The \A delimiter makes the whole response a single token, decoded as UTF-8; an empty
            // body gives no token, hence the empty string.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }
}
