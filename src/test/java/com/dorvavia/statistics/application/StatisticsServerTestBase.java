/*
 * Starts a full statistics server for each test. setUp picks free UDP, TCP and RMI ports, writes
 * them to connection.properties in the temp directory, and starts StatisticsServerMain on a data
 * directory there. Jetty then serves the logging web application on a free port, configured from
 * the same properties file. Tests log page views with logPageView and read them back after
 * waitForCount. startThinClientServlet swaps Jetty's handler, and tearDown stops Jetty before the
 * server.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.server.ThinClientServlet;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The statistics server as StatisticsServerMain starts it on free ports in a temporary directory, fed
 * by the logging web application (statistics-logger) in Jetty.
 */
public abstract class StatisticsServerTestBase extends TestBase
{
    protected StatisticsServerMain _main;
    protected Server _jetty;
    /**
     * The connection settings written to connection.properties; subclasses pass them to their
     * clients so the clients reach this same server.
     */
    protected Properties _settings;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _settings = new Properties();
        _settings.setProperty("connectionPropertiesVersion", "1");
        _settings.setProperty("statistics.serverUdpSocket.host", "localhost");
        _settings.setProperty("statistics.serverUdpSocket.port", String.valueOf(freeUdpPort()));
        // Binding port 0 gets a free port from the system; both sockets are closed again so the
        // server can bind those ports itself.
        ServerSocket tcp = new ServerSocket(0);
        ServerSocket rmi = new ServerSocket(0);
        tcp.close();
        rmi.close();
        _settings.setProperty("statistics.serverUrl.url", "tcp://localhost:" + tcp.getLocalPort());
        _settings.setProperty("statistics.rmiEnvironment.providerUrl", "rmi://localhost:" + rmi.getLocalPort() + "/");
        File file = new File(getTempDir(), "connection.properties");
        FileOutputStream out = new FileOutputStream(file);
        _settings.store(out, null);
        out.close();

        // the views of a test must fall in one minute
        long inMinute = System.currentTimeMillis() % 60000;
        // Within the last 5 s of a minute, sleeps into the next one. At 57000 ms past the minute
        // it sleeps 3500 ms and wakes 500 ms after the new minute starts.
        if (inMinute > 55000) {
            Thread.sleep(60500 - inMinute);
        }
        _main = new StatisticsServerMain(new File(getTempDir(), "data"), new ConnectionProperties(_settings));
        _main.start();

        WebAppContext logger = new WebAppContext(new File(System.getProperty("basedir", "."),
            "src/main/webapp/statistics-logger").getPath(), "/statistics-logger");
        // The logger finds the server through the same properties file that the settings were just
        // stored in.
        logger.setInitParameter("p.connectionPropertiesUrl", file.toURI().toString());
        logger.setThrowUnavailableOnStartupException(true);
        // Port 0 lets Jetty choose a free port; callers read the actual port from the first
        // connector after start.
        _jetty = new Server(0);
        _jetty.setHandler(logger);
        _jetty.start();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // Either part may be null, for example when a test stops the server itself and sets _main
        // to null, so only the parts still held are stopped.
        if (_jetty != null) {
            _jetty.stop();
        }
        if (_main != null) {
            _main.stop();
        }
        super.tearDown();
    }

    protected static String read(String url) throws Exception
    {
        return read(new URL(url).openStream());
    }

    /**
     * Reads byte by byte and turns each byte value from 0 to 255 into the char of the same value,
     * so binary data such as a PNG header can be compared as text. The stream is closed even when
     * reading fails.
     */
    protected static String read(InputStream in) throws Exception
    {
        try {
            StringBuilder text = new StringBuilder();
            for (int c; (c = in.read()) >= 0;) {
                text.append((char) c);
            }
            return text.toString();
        } finally {
            in.close();
        }
    }

    /** ThinClientServlet at /statistics-thin/thin on the manager of the server, in place of the logger. */
    protected String startThinClientServlet() throws Exception
    {
        ServletContextHandler thin = new ServletContextHandler();
        thin.setContextPath("/statistics-thin");
        thin.setAttribute(ThinClientServlet.STATISTICS_MANAGER_CONTEXT_PARAMETER, _main.getManager());
        thin.addServlet(ThinClientServlet.class, "/thin");
        // Jetty is stopped before its handler is replaced, so the logger web application is no
        // longer served afterwards.
        _jetty.stop();
        _jetty.setHandler(thin);
        _jetty.start();
        // The port is read again after the restart rather than reused from before.
        return "http://localhost:" + ((ServerConnector) _jetty.getConnectors()[0]).getLocalPort()
            + "/statistics-thin/thin";
    }

    /** Page views (a minute behind) show this hour: not in its first minute. */
    protected static void awayFromHourStart() throws Exception
    {
        // Within the hour's first 61 s, sleeps until 1.5 s into the hour's second minute; at 20000
        // ms into the hour it sleeps 41500 ms.
        long inHour = System.currentTimeMillis() % 3600000;
        if (inHour < 61000) {
            Thread.sleep(61500 - inHour);
        }
    }

    protected HttpURLConnection logPageView(String id, String path) throws Exception
    {
        return logPageView(id, path, null);
    }

    /** A page view of the visitor whose cookie (uid=...) is given. */
    protected HttpURLConnection logPageView(String id, String path, String cookie) throws Exception
    {
        // The id and path go into the query unencoded, so they must not contain characters that
        // need URL escaping.
        URL url = new URL("http://localhost:" + ((ServerConnector) _jetty.getConnectors()[0]).getLocalPort()
            + "/statistics-logger/log?id=" + id + "&accesspath=" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A browser-like User-Agent header is sent with each beacon request.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // getResponseCode sends the request, so the view has been posted when this returns; any
        // status other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    /** Waits (up to 5 s) until the analyzer's latest minute holds value in key. */
    static void waitForCount(Manager manager, String analyzer, String key, String value) throws Exception
    {
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", manager.getCalendar());
        // Polls at most 100 times, 50 ms apart, about 5 s in all. If the value never matches, the
        // assert after the loop reports the last value read.
        for (int i = 0; i < 100 && !value.equals(manager.getLatestValue(analyzer, minute, key, "int0")); i++) {
            Thread.sleep(50);
        }
        assertEquals(value, manager.getLatestValue(analyzer, minute, key, "int0"));
    }

    static int freeUdpPort() throws Exception
    {
        // Binding port 0 gets a free UDP port; the socket is closed before the port is returned,
        // so the server can use it.
        DatagramSocket socket = new DatagramSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
