package com.dorvavia.statistics.application;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.statistics.Manager;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.examples.statistics.ThinClientExample;
import com.dorvavia.examples.statistics.ThinClientSocketExample;
import com.dorvavia.statistics.message.util.LogFileTranslator;
import com.dorvavia.statistics.thinutil.SummarizingThinTimeBinGroup;
import com.dorvavia.statistics.timing.TimePointAnalyzer;
import com.dorvavia.statistics.timing.TimedRequest;
import com.dorvavia.statistics.util.AgentParser;
import com.dorvavia.statistics.util.IpToName;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.csv.ArticleStatistic;
import com.dorvavia.statistics.csv.ArticleStatisticsCsvWriter;
import com.dorvavia.statistics.csv.ArticleStatisticsFactory;
import com.dorvavia.statistics.client.StatisticsClient;
import com.dorvavia.statistics.server.RemoteViewConfigurationProvider;
import com.dorvavia.statistics.server.ThinClientServlet;
import com.dorvavia.statistics.server.ViewConfigurationServer;
import com.dorvavia.statistics.server.impl.ManagerRemoteSupport;
import com.dorvavia.statistics.server.impl.ManagerRemoteSupportImpl;
import com.dorvavia.statistics.thinclient.StatisticsServerUrl;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.server.impl.ManagerGeneric;
import com.dorvavia.statistics.thinclient.StatisticsThinClient;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The statistics server as StatisticsServerMain starts it, fed by the logging web application
 * (statistics-logger) in Jetty, read by the thin clients.
 */
public class StatisticsServerMainTest extends TestBase
{
    private StatisticsServerMain _main;
    private Server _jetty;
    private Properties _settings;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _settings = new Properties();
        _settings.setProperty("connectionPropertiesVersion", "1");
        _settings.setProperty("statistics.serverUdpSocket.host", "localhost");
        _settings.setProperty("statistics.serverUdpSocket.port", String.valueOf(freeUdpPort()));
        _settings.setProperty("statistics.serverUrl.url", "tcp://localhost:" + freeTcpPort());
        _settings.setProperty("statistics.rmiEnvironment.providerUrl", "rmi://localhost:" + freeTcpPort() + "/");
        File file = new File(getTempDir(), "connection.properties");
        FileOutputStream out = new FileOutputStream(file);
        _settings.store(out, null);
        out.close();

        // the views of a test must fall in one minute
        long inMinute = System.currentTimeMillis() % 60000;
        if (inMinute > 55000) {
            Thread.sleep(60500 - inMinute);
        }
        _main = new StatisticsServerMain(new File(getTempDir(), "data"), new ConnectionProperties(_settings));
        _main.start();

        // Jetty's slf4j logging does not fit solrj's slf4j 1.5
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.JavaUtilLog");
        WebAppContext logger = new WebAppContext(new File(System.getProperty("basedir", "."),
            "002_dorvavia/src/main/webapp/statistics-logger").getPath(), "/statistics-logger");
        logger.setInitParameter("p.connectionPropertiesUrl", file.toURI().toString());
        logger.setThrowUnavailableOnStartupException(true);
        _jetty = new Server(0);
        _jetty.setHandler(logger);
        _jetty.start();
    }

    @Override
    protected void tearDown() throws Exception
    {
        if (_jetty != null) {
            _jetty.stop();
        }
        if (_main != null) {
            _main.stop();
        }
        super.tearDown();
    }

    /** STAT-1, STAT-2: the beacon answers the GIF and the server stores and counts the view. */
    public void testPageViewThroughBeaconIsStoredAndCounted() throws Exception
    {
        HttpURLConnection connection = logPageView("1.2", "/news/sport", null);
        assertEquals("image/gif", connection.getContentType());
        InputStream in = connection.getInputStream();
        int length = 0;
        while (in.read() >= 0) {
            length++;
        }
        assertEquals(43, length);
        assertNotNull("visitor cookie", connection.getHeaderField("Set-Cookie"));

        ManagerGeneric manager = (ManagerGeneric) _main.getManager();
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", manager.getCalendar());
        waitForCount(manager, "article", "1.2", "1");
        assertEquals(1, manager.getMessageCount());
        assertEquals("1", manager.getLatestValue("echo", minute, "messagecount", "int0"));
        assertTrue(new File(getTempDir(), "data").list().length > 0);
    }

    /** STAT-3: StatisticsThinClient (tcp) and StatisticsClient read analyzers, groups and page views. */
    public void testThinClientsReadTheServer() throws Exception
    {
        logPageView("1.2", "/news/sport", null);
        logPageView("1.2", "/news/sport", null);
        logPageView("1.3", "/news", null);
        waitForCount(_main.getManager(), "article", "1.3", "1");

        StandardApplication application = new StandardApplication("client");
        StatisticsThinClient thinClient = new StatisticsThinClient();
        StatisticsClient client = new StatisticsClient();
        application.addApplicationComponent(thinClient);
        application.addApplicationComponent(client);
        application.readConnectionProperties(new ConnectionProperties(_settings));
        application.init();
        try {
            ThinManager thin = thinClient.getThinManager();
            List<String> names = Arrays.asList(thin.listAnalyzers());
            assertTrue(names.toString(), names.containsAll(Arrays.asList(StatisticsServerMain.DEFAULT_ANALYZERS)));

            TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", thin.getCalendar());
            ThinAnalyzerContext article = thin.getThinAnalyzerContext("article");
            ThinTimeBinGroup group = article.getLatestThinTimeBinGroup(minute, false);
            assertEquals(2, group.getKeyCount());
            ThinTimeBin bin = group.getThinTimeBin("1.2");
            assertEquals("2", bin.getField("int0"));
            assertEquals("1", client.getThinManager().getValue("article", group.getTimeSelection(), "1.3", "int0"));
        } finally {
            application.destroy();
        }
    }

    /** STAT-7: an article's page views per minute as CSV, read from the server over the thin client. */
    public void testArticlePageViewsAsCsv() throws Exception
    {
        logPageView("1.2", "/news", null);
        logPageView("1.2", "/news", null);
        waitForCount(_main.getManager(), "article", "1.2", "2");

        StandardApplication application = new StandardApplication("client");
        StatisticsThinClient client = new StatisticsThinClient();
        application.addApplicationComponent(client);
        application.readConnectionProperties(new ConnectionProperties(_settings));
        application.init();
        try {
            ThinManager manager = client.getThinManager();
            TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", manager.getCalendar());
            long now = System.currentTimeMillis();
            List<ArticleStatistic> statistics = new ArticleStatisticsFactory(manager.getThinAnalyzerContext("article"))
                .createStatistics("1.2", now, minute, 2);

            StringWriter csv = new StringWriter();
            ThreadLocalDateFormat format = new ThreadLocalDateFormat("HH:mm", TimeZone.getDefault(), Locale.ENGLISH);
            new ArticleStatisticsCsvWriter("time", "pageviews", format).write(statistics, new PrintWriter(csv));
            assertEquals("time,pageviews\r\n" + format.format(minute.getStartTime(now) - 60000) + ",0\r\n"
                + format.format(minute.getStartTime(now)) + ",2\r\n", csv.toString());
        } finally {
            application.destroy();
        }
    }

    /** STAT-2: ThinClientServlet answers the thin protocol over HTTP, for the HTTP thin client too. */
    public void testThinClientServletAnswers() throws Exception
    {
        logPageView("1.2", "/news", null);
        waitForCount(_main.getManager(), "article", "1.2", "1");
        String url = startThinClientServlet();

        DataInputStream in = new DataInputStream(new URL(url + "?op=listanalyzers").openStream());
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(StatisticsServerMain.DEFAULT_ANALYZERS.length, in.readInt());
        in = new DataInputStream(new URL(url + "?op=available&analyzer=none&timeres=MINUTE").openStream());
        assertEquals(1, in.readInt());
        assertEquals(-1, in.readInt());
        assertEquals("analyzer not found or no resolution", in.readUTF());

        StandardApplication application = new StandardApplication("client");
        StatisticsThinClient client = new StatisticsThinClient();
        client.setServerUrl(new StatisticsServerUrl(url));
        application.addApplicationComponent(client);
        application.init();
        try {
            ThinManager manager = client.getThinManager();
            TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", manager.getCalendar());
            ThinAnalyzerContext article = manager.getThinAnalyzerContext("article");
            TimeSelection last = article.getAvailableTimeBinGroups(minute).getLast();
            assertEquals("1", article.getThinTimeBinGroup(last).getThinTimeBin("1.2").getField("int0"));
        } finally {
            application.destroy();
        }
    }

    /** The report web application's RMI names are served by the server's registry. */
    public void testManagerAndViewsAreBoundInRmiRegistry() throws Exception
    {
        logPageView("1.2", "/news", null);
        waitForCount(_main.getManager(), "article", "1.2", "1");
        ManagerRemoteSupport remote = (ManagerRemoteSupport) Naming.lookup(
            _settings.getProperty("statistics.rmiEnvironment.providerUrl") + ManagerRemoteSupportImpl.REMOTE_NAME);
        assertTrue(Arrays.asList(remote.listAnalyzersRemote()).contains("article"));
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", _main.getManager().getCalendar());
        TimeSelection latest = remote.getLatestNonEmptyTimeSelection("article", minute, false);
        TimeBinGroup group = remote.getTimeBinGroupThreadSafe("article", latest, false);
        assertEquals("1", ((ThinTimeBin) group.getTimeBin("1.2")).getField("int0"));

        RemoteViewConfigurationProvider views = (RemoteViewConfigurationProvider) Naming.lookup(
            _settings.getProperty("statistics.rmiEnvironment.providerUrl") + ViewConfigurationServer.REMOTE_NAME);
        assertEquals("article", views.getViewConfiguration().getServletViews().getView("articles", "pageviews").getName());
    }

    /** STAT-6: the mains on the running server and its stored files, AgentParser and IpToName on stdin. */
    public void testMains() throws Exception
    {
        logPageView("1.2", "/news", null);
        waitForCount(_main.getManager(), "article", "1.2", "1");
        String thinUrl = startThinClientServlet();
        Properties settings = _settings;
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", _main.getManager().getCalendar());
        String selection = _main.getManager().getLatestNonEmptyTimeSelection("article", minute, false).toString();

        String out = runMain(null, ThinClientExample.class, thinUrl);
        assertTrue(out, out.contains("article"));
        out = runMain(null, ThinClientExample.class, thinUrl, "article", selection);
        assertTrue(out, out.contains("1.2"));
        String tcp = settings.getProperty("statistics.serverUrl.url").substring("tcp://".length());
        out = runMain(null, ThinClientSocketExample.class, tcp, "article", "MINUTE");
        assertTrue(out, out.contains("Available analyzers: ") && out.contains("article"));

        out = runMain("Mozilla/5.0 (Windows NT 10.0; Win64; x64) Firefox/115.0\n", AgentParser.class);
        assertTrue(out, out.contains("--> "));
        out = runMain("127.0.0.1\n", IpToName.class);
        assertTrue(out, out.contains("127.0.0.1 --> localhost"));
        out = runMain(null, TimedRequest.class);
        assertTrue(out, out.startsWith("closed, messages:"));
        assertEquals("", runMain(null, TimePointAnalyzer.class));

        // polls the simulated thin manager once a second for ever: its first report is enough
        final ByteArrayOutputStream polled = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(polled, true, "UTF-8"));
        Thread poller = new Thread() {
            public void run() {
                SummarizingThinTimeBinGroup.main(new String[] { "sim", "article", "/news", "int0" });
            }
        };
        poller.setDaemon(true);
        try {
            poller.start();
            for (int i = 0; i < 100 && polled.size() == 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(stdout);
        }
        assertTrue(polled.toString("UTF-8"), polled.toString("UTF-8").startsWith("int0="));

        _main.stop();
        _main = null;
        File[] logs = new File(getTempDir(), "data").listFiles();
        List<String> args = new java.util.ArrayList<String>();
        for (File log : logs) {
            if (log.getName().startsWith("log.")) {
                args.add(log.getPath());
            }
        }
        out = runMain(null, LogFileTranslator.class, args.toArray(new String[args.size()]));
        assertTrue(out, out.contains("Message date ") && out.contains("id=1.2"));
    }

    /** Runs a main with the given stdin, returning what it printed. */
    private static String runMain(String stdin, Class<?> mainClass, String... args) throws Exception
    {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream((stdin == null ? "" : stdin).getBytes("UTF-8")));
        try {
            mainClass.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return printed.toString("UTF-8");
    }

    /** ThinClientServlet at /statistics-thin/thin on the manager of the server, in place of the logger. */
    private String startThinClientServlet() throws Exception
    {
        ServletContextHandler thin = new ServletContextHandler();
        thin.setContextPath("/statistics-thin");
        thin.setAttribute(ThinClientServlet.STATISTICS_MANAGER_CONTEXT_PARAMETER, _main.getManager());
        thin.addServlet(ThinClientServlet.class, "/thin");
        _jetty.stop();
        _jetty.setHandler(thin);
        _jetty.start();
        return "http://localhost:" + ((ServerConnector) _jetty.getConnectors()[0]).getLocalPort()
            + "/statistics-thin/thin";
    }

    private HttpURLConnection logPageView(String id, String path, String cookie) throws Exception
    {
        URL url = new URL("http://localhost:" + ((ServerConnector) _jetty.getConnectors()[0]).getLocalPort()
            + "/statistics-logger/log?id=" + id + "&accesspath=" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    /** Waits (up to 5 s) until the analyzer's latest minute holds value in key. */
    static void waitForCount(Manager manager, String analyzer, String key, String value) throws Exception
    {
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", manager.getCalendar());
        for (int i = 0; i < 100 && !value.equals(manager.getLatestValue(analyzer, minute, key, "int0")); i++) {
            Thread.sleep(50);
        }
        assertEquals(value, manager.getLatestValue(analyzer, minute, key, "int0"));
    }

    static int freeUdpPort() throws Exception
    {
        DatagramSocket socket = new DatagramSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    static int freeTcpPort() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
