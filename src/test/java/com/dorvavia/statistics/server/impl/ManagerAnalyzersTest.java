/*
 * Feeds analyzers built from the shipped property files directly into a ManagerImpl, using fixed
 * timestamps that start at a whole hour. setUp registers seven analyzers and starts the manager.
 * Tests send views, time points and poll votes through the view and vote helpers, and call doTasks
 * wherever a closed hour must be summarized. They read results with getValue for a minute or hour
 * selection. analyzer() loads a definition file, applies a test's property overrides, and creates
 * the configured class.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.application.StatisticsServerComponentImpl;
import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.example.InputStreamOldServerLogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.timing.PagePerformance;
import com.dorvavia.statistics.timing.TimePointKey;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.visitor.VisitorTimeBin;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

/**
 * The rules of the shipped analyzer definitions fed straight into a manager: counting per minute,
 * summarizing minutes into hours when a slot closes, visit detection, tail and timing, poll votes.
 */
public class ManagerAnalyzersTest extends TestBase
{
    /**
     * The manager under test, which keeps its files in the test's temp directory.
     */
    private ManagerImpl _manager;
    /**
     * Timestamp of 10:00:00 local time on a fixed day; every message time in the tests is an
     * offset from it.
     */
    private long _start;
    private TimeResolution _minute;
    private TimeResolution _hour;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _manager = new ManagerImpl(null, Calendar.getInstance(), getTempDir().getPath());
        // testAStoppedAnalyzerLeavesTheOthersCounting relies on this order, in which article and
        // tail come after echo.
        for (String name : new String[] { "echo", "article", "visitors", "visits", "tail", "timing", "pollanalyzer" }) {
            _manager.register(analyzer(name));
        }
        _manager.start();
        // 10:00:00 of some day, whole hours in the default time zone
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.MARCH, 3, 10, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        _start = calendar.getTimeInMillis();
        _minute = TimeResolution.createTimeResolution("MINUTE", _manager.getCalendar());
        _hour = TimeResolution.createTimeResolution("HOUR", _manager.getCalendar());
    }

    @Override
    protected void tearDown() throws Exception
    {
        _manager.stop();
        super.tearDown();
    }

    /** Minutes are summed into the hour once it closes; article counts hours itself. */
    public void testMinutesAreSummarizedIntoTheHourWhenItCloses() throws Exception
    {
        view(_start + 1000, "1.2", "u1", "/news");
        view(_start + 61 * 1000, "1.2", "u1", "/news");
        view(_start + 62 * 1000, "1.3", "u1", "/news/sport");
        TimeSelection tenOClock = _hour.createSelection(_start);
        // article already holds an hour count for the still open hour, while echo's hour stays
        // empty until it is summarized.
        assertEquals("2", _manager.getValue("article", tenOClock, "1.2", "int0"));
        assertNull("not summarized while open", _manager.getValue("echo", tenOClock, "messagecount", "int0"));

        // A view at 11:00:01 opens the next hour, which closes the 10 o'clock hour so that doTasks
        // can sum its minutes.
        view(_start + 3601 * 1000, "1.3", "u2", "/news");
        _manager.doTasks();

        assertEquals("1", _manager.getValue("article", _minute.createSelection(_start + 61000), "1.2", "int0"));
        assertNotNull("closed hour", _manager.getTimeBinGroup("echo", tenOClock, true));
        // Messages at 10:00:01, 10:01:01 and 10:01:02 sum to 3 for the hour, while the 10:00
        // minute alone holds 1.
        assertEquals("3", _manager.getValue("echo", tenOClock, "messagecount", "int0"));
        assertEquals("1", _manager.getValue("echo", _minute.createSelection(_start), "messagecount", "int0"));
    }

    /** A user's requests make one visit until maxinactivitys (30 min) passes without one. */
    public void testVisitsOpenAfterInactivity() throws Exception
    {
        // u1's gaps are 599 s, which keeps one visit, then 1900 s, which is over 30 min and opens
        // a second. u2 opens a third. That gives 3 visits and 4 requests in the hour, since the
        // 11:00:01 request falls outside it.
        view(_start + 1000, "1.2", "u1", "/news");
        view(_start + 600 * 1000, "1.2", "u1", "/news");
        view(_start + 2500 * 1000, "1.2", "u1", "/news/sport");
        view(_start + 2501 * 1000, "1.2", "u2", "/news");
        view(_start + 3601 * 1000, "1.3", "u2", "/news");
        _manager.doTasks();

        TimeSelection tenOClock = _hour.createSelection(_start);
        assertEquals("3", _manager.getValue("visits", tenOClock, "/", "nofVisitsStarted"));
        assertEquals("4", _manager.getValue("visits", tenOClock, "/", "nofAccRequest"));
        assertEquals("1", _manager.getValue("visits", tenOClock, "/news/sport", "nofRequestWithUserId"));
    }

    /** A visitor bin with accessed documents turns compact (the compact memory model) and flat again. */
    public void testVisitorBinTurnsCompactAndFlat() throws Exception
    {
        // setAccessTime takes a time and a document index. With highest index 7, the flat layout
        // holds the 8 times named in the assertion message.
        VisitorTimeBin bin = new VisitorTimeBin();
        bin.setAccessTime(1000, 3);
        bin.setAccessTime(2000, 7);
        bin.setFlatRequestTimeArray();
        assertEquals("8 flat times", 36, bin.getRequestTimesMemoryUsage(0));

        bin.setCompactRequestTimeArray();
        assertEquals("2 compact times and indexes", 20, bin.getRequestTimesMemoryUsage(0));
        // Both layouts return the same last request time per index, and an index never accessed
        // returns 0.
        assertEquals(2000, bin.getLastRequestTime(7));
        bin.setFlatRequestTimeArray();
        assertEquals(36, bin.getRequestTimesMemoryUsage(0));
        assertEquals(1000, bin.getLastRequestTime(3));
        assertEquals(0, bin.getLastRequestTime(5));

        // the analyzer's compact model turns each new bin compact before its first access
        VisitorTimeBin fresh = new VisitorTimeBin();
        fresh.setCompactRequestTimeArray();
        fresh.setAccessTime(3000, 2);
        assertEquals(3000, fresh.getLastRequestTime(2));
        assertEquals("1 compact time and index", 14, fresh.getRequestTimesMemoryUsage(0));
    }

    /** tail keeps the last requests; timing sums durations per server and ids. */
    public void testTailAndTiming() throws Exception
    {
        view(_start + 1000, "1.2", "u1", "/news");
        view(_start + 2000, "1.3", "u1", "/news/sport");
        // Two TIME_POINT messages with the same server and ids share one timing bin, giving 2
        // calls and 120 + 80 = 200 total time.
        for (int duration : new int[] { 120, 80 }) {
            LogMsgBase msg = new LogMsgBase(_start + 3000, "TIME_POINT");
            msg.setFieldInternal("serverid", "front1");
            msg.setFieldInternal("id1", "page");
            msg.setFieldInternal("id2", "render");
            msg.setFieldInternal("id3", "total");
            msg.setFieldInternal("duration", String.valueOf(duration));
            _manager.message(msg);
        }

        TimeSelection minute = _minute.createSelection(_start);
        // tail counts the two requests and keeps the path of the later one.
        assertEquals("2", _manager.getValue("tail", minute, ".", "steps"));
        assertEquals("/news/sport", _manager.getValue("tail", minute, ".", "lastMsg"));
        TimeBin timing = _manager.getTimeBinGroup("timing", minute)
            .getTimeBin(new TimePointKey("front1", new String[] { "page", "render", "total" }));
        assertEquals("2", ((ThinTimeBin) timing).getField("numberOfCalls"));
        assertEquals("200", ((ThinTimeBin) timing).getField("totalTime"));
    }

    /** A duration that PagePerformance logs at a current millisecond time is timed in that time's minute. */
    public void testDurationLoggedThroughPagePerformance() throws Exception
    {
        // The duration 70 is logged at 10:00:03, so it lands in the 10:00 minute as a single call.
        new PagePerformance(_manager).logDuration(_start + 3000, "front1", "page", "render", "total", 70);

        TimeBin timing = _manager.getTimeBinGroup("timing", _minute.createSelection(_start))
            .getTimeBin(new TimePointKey("front1", new String[] { "page", "render", "total" }));
        assertEquals("1", ((ThinTimeBin) timing).getField("numberOfCalls"));
        assertEquals("70", ((ThinTimeBin) timing).getField("totalTime"));
    }

    /** An hour cut off at 10:02 holds the minutes 10:00 and 10:01, not the minute starting at the cut-off. */
    public void testSelectedBinsOfACutOffHourEndBeforeTheCutOff() throws Exception
    {
        // A selection of hour resolution cut off at 10:02. The minute bins inside it are 10:00 and
        // 10:01, and the second starts 60000 ms after _start.
        TimeSelection upToTwoPast = new TimeSelection(_hour, _start, _start + 120 * 1000);
        StatisticsResultSet bins = _manager.getAnalyzerContext("echo").getSelectedTimeBins(upToTwoPast, _minute, "messagecount");
        assertEquals(2, bins.getResultCount());
        assertEquals(_start + 60 * 1000, bins.getResult(1).getTimeSelection().getStartTime());
    }

    /** Hours open to the future span without end. */
    public void testOpenMultiSelectionSpansWithoutEnd() throws Exception
    {
        TimeMultiSelection hours = new TimeMultiSelection();
        // A null end leaves the interval open, so the total span reports Long.MAX_VALUE.
        hours.union(new TimeInterval(_hour.createSelection(_start), null));
        assertEquals(Long.MAX_VALUE, hours.getTimeSpan());
    }

    /** Votes count per hour, and each hour carries the totals since the poll began (".acc"). */
    public void testPollVotesAreCountedPerHourWithTheirTotals() throws Exception
    {
        // Hour 10 gets three votes, two for option 1 and one for option 2, and hour 11 gets one
        // for option 1. Hour 11 then counts 1 for option 1 and carries totals of 3 and 1; option
        // 2's total comes from hour 10 alone.
        vote(_start + 1000, "1");
        vote(_start + 2000, "1");
        vote(_start + 3000, "2");
        vote(_start + 3601 * 1000, "1");
        _manager.doTasks();

        TimeSelection eleven = _hour.createSelection(_start + 3601 * 1000);
        assertEquals("2", _manager.getValue("pollanalyzer", _hour.createSelection(_start), "poll_1_5/0/1", "int0"));
        assertEquals("1", _manager.getValue("pollanalyzer", eleven, "poll_1_5/0/1", "int0"));
        assertEquals("3", _manager.getValue("pollanalyzer", eleven, "poll_1_5/0/1.acc", "int0"));
        assertEquals("1", _manager.getValue("pollanalyzer", eleven, "poll_1_5/0/2.acc", "int0"));
    }

    /** Summarized from minutes, an hour keeps the latest total since the poll began, not the sum of the minutes' totals. */
    public void testPollTotalsOfMinutesAreNotSummedIntoTheHour() throws Exception
    {
        // Registers a second poll analyzer named pollminutes that counts per minute and builds
        // hours from those minutes with keepaccum false. The manager was already started in setUp.
        _manager.register(analyzer("pollanalyzer", "name", "pollminutes", "timeaccum0.resolution", "MINUTE",
            "timeaccum1.resolution", "HOUR", "timeaccum1.source", "MINUTE", "timeaccum1.keepaccum", "false",
            "timeaccum1.keeptimememory", "2D", "timeaccum1.keeptimepersistent", "1Y"));
        // Option 1's totals per minute are 1, then 2, then still 2 at 10:02. Summing them would
        // give 5, but the hour is expected to keep the latest total, 2.
        vote(_start + 1000, "1");
        vote(_start + 61 * 1000, "1");
        vote(_start + 121 * 1000, "2");
        vote(_start + 3601 * 1000, "1");
        _manager.doTasks();

        TimeSelection tenOClock = _hour.createSelection(_start);
        assertEquals("2", _manager.getValue("pollminutes", tenOClock, "poll_1_5/0/1", "int0"));
        assertEquals("2", _manager.getValue("pollminutes", tenOClock, "poll_1_5/0/1.acc", "int0"));
    }

    /** An old server's text log is fed on past a line that holds no message. */
    public void testOldServerLogIsReadPastALineWithoutMessage() throws Exception
    {
        // A line in the old server's text format: name=value fields separated by commas. The
        // "restarted" line between the two copies must be skipped rather than end the input.
        String view = "time=" + (_start + 1000) + ", type=URL_REQUEST, id=1.2, userid=u1, newuser=0, accesspath=/news\n";
        LogMsgProvider log = new InputStreamOldServerLogMsgProvider(
            new ByteArrayInputStream((view + "restarted\n" + view).getBytes("UTF-8")));
        // getMsg returns null at the end of the input, which ends the loop.
        for (LogMsg msg = log.getMsg(); msg != null; msg = log.getMsg()) {
            _manager.message(msg);
        }
        assertEquals("2", _manager.getValue("article", _minute.createSelection(_start), "1.2", "int0"));
    }

    /** A stopped analyzer misses the messages, the analyzers registered after it still get them. */
    public void testAStoppedAnalyzerLeavesTheOthersCounting() throws Exception
    {
        // Only echo is stopped; the view sent afterwards still reaches the other registered
        // analyzers.
        _manager.stop(_manager.getAnalyzer("echo"));
        view(_start + 1000, "1.2", "u1", "/news");

        TimeSelection minute = _minute.createSelection(_start);
        assertNull(_manager.getValue("echo", minute, "messagecount", "int0"));
        assertEquals("1", _manager.getValue("article", minute, "1.2", "int0"));
        assertEquals("1", _manager.getValue("tail", minute, ".", "steps"));
    }

    private void vote(long time, String option)
    {
        // Every vote goes to question 0 of poll_1_5, so the keys read "poll_1_5/0/" plus the
        // option, and ".acc" marks the running total.
        LogMsgBase msg = new LogMsgBase(time, "POLL");
        msg.setFieldInternal("pollId", "poll_1_5");
        msg.setFieldInternal("questionId", "0");
        msg.setFieldInternal("optionId", option);
        _manager.message(msg);
    }

    /**
     * Builds a URL_REQUEST message with newuser set to 0 at the caller's exact time and sends it
     * straight to the manager.
     */
    private void view(long time, String id, String user, String path)
    {
        LogMsgBase msg = new LogMsgBase(time, "URL_REQUEST");
        msg.setFieldInternal("id", id);
        msg.setFieldInternal("userid", user);
        msg.setFieldInternal("newuser", "0");
        msg.setFieldInternal("accesspath", path);
        _manager.message(msg);
    }

    /** settings: property names and values over the shipped definition, in pairs. */
    static Analyzer analyzer(String name, String... settings) throws Exception
    {
        Properties properties = new Properties();
        // The definition is read from the resource named after the analyzer, beside
        // StatisticsServerComponentImpl. A missing resource gives null, and load then throws.
        InputStream in = StatisticsServerComponentImpl.class.getResourceAsStream(name + ".properties");
        properties.load(in);
        in.close();
        // Overrides are applied after loading, so they replace the shipped values; settings must
        // come in name and value pairs.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        // The className property selects the analyzer class, which is created through its
        // no-argument constructor and then configured from the merged properties.
        Analyzer analyzer = (Analyzer) Class.forName(properties.getProperty("className")).newInstance();
        analyzer.configure(new PropertiesAnalyzerConfiguration(properties));
        return analyzer;
    }
}
