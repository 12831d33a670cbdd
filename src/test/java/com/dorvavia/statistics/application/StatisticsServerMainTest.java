/*
 * Drives a running statistics server end to end. Page views enter through the logging web
 * application's beacon with logPageView, or go straight into the manager with view. Each test then
 * reads them back over a different path: the manager itself, the TCP thin client,
 * StatisticsClient, CSV export, ThinClientServlet over HTTP, or RMI lookups. Beacon views reach
 * the server after a delay, so tests call waitForCount before reading. Every client application is
 * built from the shared _settings and destroyed in a finally block, so its connections close even
 * when an assertion fails.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.client.StatisticsClient;
import com.dorvavia.statistics.csv.ArticleStatistic;
import com.dorvavia.statistics.csv.ArticleStatisticsCsvWriter;
import com.dorvavia.statistics.csv.ArticleStatisticsFactory;
import com.dorvavia.statistics.message.impl.LogFile;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.message.util.LogFileTranslator;
import com.dorvavia.statistics.pageviews.PageViews;
import com.dorvavia.statistics.server.RemoteViewConfigurationProvider;
import com.dorvavia.statistics.server.ThinClientServlet;
import com.dorvavia.statistics.server.ViewConfigurationServer;
import com.dorvavia.statistics.server.impl.ManagerGeneric;
import com.dorvavia.statistics.server.impl.ManagerRemoteSupport;
import com.dorvavia.statistics.server.impl.ManagerRemoteSupportImpl;
import com.dorvavia.statistics.thinclient.StatisticsServerUrl;
import com.dorvavia.statistics.thinclient.StatisticsThinClient;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinutil.SummarizingThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The statistics server's jobs: logging, storing and counting, the thin clients, CSV, ThinClientServlet, RMI.
 */
public class StatisticsServerMainTest extends StatisticsServerTestBase
{
    /** The beacon answers the GIF, the server stores the view and its analyzers count it. */
    public void testPageViewThroughBeaconIsStoredAndCounted() throws Exception
    {
        // logPageView has already asserted a 200 status, so this connection is answered and its
        // headers are available.
        HttpURLConnection connection = logPageView("1.2", "/news/sport");
        assertEquals("image/gif", connection.getContentType());
        InputStream in = connection.getInputStream();
        int length = 0;
        // Counts bytes until read returns -1 at the end of the stream; the beacon body must be
        // exactly 43 bytes long.
        while (in.read() >= 0) {
            length++;
        }
        assertEquals(43, length);
        // This first request carries no cookie, so the logger is expected to set a visitor cookie
        // in its answer.
        assertNotNull("visitor cookie", connection.getHeaderField("Set-Cookie"));

        // The cast gives access to getMessageCount, used below against the server's live manager.
        ManagerGeneric manager = (ManagerGeneric) _main.getManager();
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", manager.getCalendar());
        // Waiting on the article count first makes sure the view has been processed before the
        // message count and echo values are checked.
        waitForCount(manager, "article", "1.2", "1");
        assertEquals(1, manager.getMessageCount());
        assertEquals("1", manager.getLatestValue("echo", minute, "messagecount", "int0"));
        // The server was started on getTempDir()/data, so at least one file there shows that the
        // view was stored.
        assertTrue(new File(getTempDir(), "data").list().length > 0);
    }

    /** A stored log file's messages are copied into another file. */
    public void testStoredLogIsCopiedToAnotherFile() throws Exception
    {
        logPageView("1.2", "/news");
        waitForCount(_main.getManager(), "article", "1.2", "1");
        // The server is stopped before its log file is read, and _main is set to null so that
        // tearDown does not stop it a second time.
        _main.stop();
        _main = null;
        // Takes the first stored file whose name starts with "log."; the test needs only one of
        // them.
        File log = new File(getTempDir(), "data").listFiles((dir, name) -> name.startsWith("log."))[0];
        File copy = new File(getTempDir(), "copy");

        // copyMessages returns how many messages it wrote, so a positive count means the logged
        // view reached the copy.
        assertTrue(new LogFile(log).copyMessages(log, copy) > 0);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        LogFileTranslator.printLogFile(new PrintStream(printed, true, "UTF-8"), copy);
        // The printed text doubles as the failure message, so a mismatch shows what the copy
        // actually holds.
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("id=1.2"));
    }

    /**
     * A day whose last hour had no traffic is summed once a later day opens, the
     * visits too, from the users' minute that the 2-hour memory limit had unloaded.
     */
    public void testDayIsSummedWhenALaterDayOpens() throws Exception
    {
        ManagerGeneric manager = (ManagerGeneric) _main.getManager();
        Calendar calendar = manager.getCalendar();
        // At 22:30 the day's last hour gets no traffic. The second view is set at 08:00 of the
        // next day: that day's start plus 8 * 3600000 ms.
        calendar.set(2020, Calendar.MARCH, 3, 22, 30, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        view(manager, calendar.getTimeInMillis(), "1.2", "u1", "/news");
        TimeSelection day = TimeResolution.createTimeResolution("DAY", calendar).createSelection(calendar.getTimeInMillis());
        view(manager, day.next().getStartTime() + 8 * 3600000, "1.3", "u2", "/news");
        // The closed day's values are read only after doTasks, and the test expects the day to be
        // summed by then.
        manager.doTasks();

        assertEquals("1", manager.getValue("echo", day, "messagecount", "int0"));
        assertEquals("1", manager.getValue("visits", day, "/", "nofVisitsStarted"));
    }

    /** The day's page views so far count the live hour, after some of its minutes closed. */
    public void testDaySoFarCountsTheLiveHour() throws Exception
    {
        ManagerGeneric manager = (ManagerGeneric) _main.getManager();
        Calendar calendar = manager.getCalendar();
        // Views at 10:05 and 10:06 fall in different minutes of one hour, so the expected 2 has to
        // combine both minutes.
        calendar.set(2020, Calendar.MARCH, 3, 10, 5, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long time = calendar.getTimeInMillis();
        view(manager, time, "1.2", "u1", "/news");
        view(manager, time + 60000, "1.2", "u1", "/news");
        TimeResolution hour = TimeResolution.createTimeResolution("HOUR", calendar);
        // dayStart is the start of the day that contains time; the summarizing group counts from
        // there.
        long dayStart = TimeResolution.createTimeResolution("DAY", calendar).getStartTime(time);

        SummarizingThinTimeBinGroup daySoFar = new SummarizingThinTimeBinGroup(manager, "article", hour, dayStart, -1);
        // The lookup time, time + 90000, is 10:06:30, inside the live hour, and its bin is
        // expected to count both views.
        assertEquals("2", daySoFar.getThinTimeBin("1.2", time + 90000).getField("int0"));
    }

    /** The trail analyzer keeps each visitor's request paths, read through the thin client. */
    public void testVisitorTrailIsRecorded() throws Exception
    {
        // Keeps only the cookie's name=value pair, dropping the attributes after the first
        // semicolon, so the second view is sent as the same visitor.
        String cookie = logPageView("1.2", "/news").getHeaderField("Set-Cookie").split(";")[0];
        logPageView("1.3", "/news/sport", cookie);
        waitForCount(_main.getManager(), "article", "1.3", "1");

        StandardApplication application = new StandardApplication("client");
        StatisticsThinClient client = new StatisticsThinClient();
        application.addApplicationComponent(client);
        // The client reads the same connection properties as the server, so it connects to the
        // server's TCP URL.
        application.readConnectionProperties(new ConnectionProperties(_settings));
        application.init();
        try {
            TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", client.getThinManager().getCalendar());
            ThinTimeBinGroup group = client.getThinManager().getThinAnalyzerContext("trail").getLatestThinTimeBinGroup(minute, false);
            // A single key means both views were joined under the one visitor that the cookie
            // identifies.
            assertEquals(1, group.getKeyCount());
            ThinTimeBin trail = group.getThinTimeBin((String) group.enumerateKeys().nextElement());
            // The trail field lists the visitor's paths in request order, separated by a space.
            assertEquals("/news /news/sport", trail.getField("trail"));
        } finally {
            application.destroy();
        }
    }

    /** StatisticsThinClient (tcp) and StatisticsClient read analyzers, groups and page views. */
    public void testThinClientsReadTheServer() throws Exception
    {
        // The page view counts lag a minute behind, so the test first moves out of the hour's
        // first minute before it logs anything.
        awayFromHourStart();
        logPageView("1.2", "/news/sport");
        logPageView("1.2", "/news/sport");
        logPageView("1.3", "/news");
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
            // Other analyzers may be listed too; the test only requires that all default analyzers
            // are present.
            assertTrue(names.toString(), names.containsAll(Arrays.asList(StatisticsServerMain.DEFAULT_ANALYZERS)));

            TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", thin.getCalendar());
            ThinAnalyzerContext article = thin.getThinAnalyzerContext("article");
            ThinTimeBinGroup group = article.getLatestThinTimeBinGroup(minute, false);
            // Two keys, 1.2 and 1.3, are expected in the latest minute. The base setUp's wait near
            // a minute's end keeps all three views in one minute.
            assertEquals(2, group.getKeyCount());
            ThinTimeBin bin = group.getThinTimeBin("1.2");
            assertEquals("2", bin.getField("int0"));
            // StatisticsClient reads the same minute through its own manager, using the selection
            // that the thin client returned.
            assertEquals("1", client.getThinManager().getValue("article", group.getTimeSelection(), "1.3", "int0"));

            // page views per path and content in this hour, and the path's top list
            waitForCount(_main.getManager(), "pageviews", "/news/sport/1.2", "2");
            // The pageviews analyzer keys its counts by path and id joined with a slash, as the
            // wait on "/news/sport/1.2" shows. The hour is read only after that count appears.
            TimeResolution hour = TimeResolution.createTimeResolution("HOUR", thin.getCalendar());
            PageViews pageViews = client.getPageViewsManager().getPageViews("pageviews", hour, true);
            assertEquals(2, pageViews.getPageViews("/news/sport", "1.2"));
            assertEquals(1, pageViews.getPageViews("/news", "1.3"));
            // Only 1.2 was viewed under /news/sport, so it heads that path's top list.
            assertEquals("1.2", pageViews.getTopList("/news/sport").getTopList()[0].getId());
        } finally {
            application.destroy();
        }
    }

    /** An article's page views per minute as CSV, read from the server over the thin client. */
    public void testArticlePageViewsAsCsv() throws Exception
    {
        logPageView("1.2", "/news");
        logPageView("1.2", "/news");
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
            // A count of 2 yields the current minute and the one before it, as the expected CSV
            // shows.
            List<ArticleStatistic> statistics = new ArticleStatisticsFactory(manager.getThinAnalyzerContext("article"))
                .createStatistics("1.2", now, minute, 2);

            StringWriter csv = new StringWriter();
            // Formats times as HH:mm in the default time zone; the same formatter builds the
            // expected text.
            ThreadLocalDateFormat format = new ThreadLocalDateFormat("HH:mm", TimeZone.getDefault(), Locale.ENGLISH);
            new ArticleStatisticsCsvWriter("time", "pageviews", format).write(statistics, new PrintWriter(csv));
            // Rows end with CRLF. For example, at 10:15:20 the expected text is the header, then
            // "10:14,0" for the empty previous minute, then "10:15,2" for the two views.
            assertEquals("time,pageviews\r\n" + format.format(minute.getStartTime(now) - 60000) + ",0\r\n"
                + format.format(minute.getStartTime(now)) + ",2\r\n", csv.toString());
        } finally {
            application.destroy();
        }
    }

    /** ThinClientServlet answers the thin protocol over HTTP, for the HTTP thin client too. */
    public void testThinClientServletAnswers() throws Exception
    {
        logPageView("1.2", "/news");
        waitForCount(_main.getManager(), "article", "1.2", "1");
        // From here Jetty serves only ThinClientServlet, so no further views can be logged through
        // the beacon.
        String url = startThinClientServlet();

        // The answer is a binary stream read with DataInputStream. For listanalyzers, two ints of
        // value 1 come before the number of analyzers.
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
        // The client is given the servlet's HTTP URL directly, which is why
        // readConnectionProperties is not called for this application.
        client.setServerUrl(new StatisticsServerUrl(url));
        application.addApplicationComponent(client);
        application.init();
        try {
            ThinManager manager = client.getThinManager();
            TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", manager.getCalendar());
            ThinAnalyzerContext article = manager.getThinAnalyzerContext("article");
            // getLast picks the latest available minute, which holds the single view logged above.
            TimeSelection last = article.getAvailableTimeBinGroups(minute).getLast();
            assertEquals("1", article.getThinTimeBinGroup(last).getThinTimeBin("1.2").getField("int0"));
        } finally {
            application.destroy();
        }
    }

    /**
     * Builds a URL_REQUEST message with newuser set to 0 and hands it straight to the manager,
     * skipping the beacon, so the caller controls its timestamp exactly.
     */
    private static void view(ManagerGeneric manager, long time, String id, String user, String path)
    {
        LogMsgBase msg = new LogMsgBase(time, "URL_REQUEST");
        msg.setFieldInternal("id", id);
        msg.setFieldInternal("userid", user);
        msg.setFieldInternal("newuser", "0");
        msg.setFieldInternal("accesspath", path);
        manager.message(msg);
    }

    /** The report web application's RMI names are served by the server's registry. */
    public void testManagerAndViewsAreBoundInRmiRegistry() throws Exception
    {
        logPageView("1.2", "/news");
        waitForCount(_main.getManager(), "article", "1.2", "1");
        ManagerRemoteSupport remote = (ManagerRemoteSupport) Naming.lookup(
            _settings.getProperty("statistics.rmiEnvironment.providerUrl") + ManagerRemoteSupportImpl.REMOTE_NAME);
        assertTrue(Arrays.asList(remote.listAnalyzersRemote()).contains("article"));
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", _main.getManager().getCalendar());
        // Asks for the latest minute that holds data rather than the current minute, which may be
        // empty.
        TimeSelection latest = remote.getLatestNonEmptyTimeSelection("article", minute, false);
        TimeBinGroup group = remote.getTimeBinGroupThreadSafe("article", latest, false);
        // The group's bins are cast to ThinTimeBin so the counted field can be read by name.
        assertEquals("1", ((ThinTimeBin) group.getTimeBin("1.2")).getField("int0"));

        RemoteViewConfigurationProvider views = (RemoteViewConfigurationProvider) Naming.lookup(
            _settings.getProperty("statistics.rmiEnvironment.providerUrl") + ViewConfigurationServer.REMOTE_NAME);
        // The servlet view for category articles and type pageviews maps to the article analyzer,
        // the same pair the report page requests.
        assertEquals("article", views.getViewConfiguration().getServletViews().getView("articles", "pageviews").getName());
    }
}
