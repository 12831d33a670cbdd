/*
 * Starts the dorvavia web application afresh for each test and stops it afterwards, reading every
 * page as one string through get and read. The tests cover the status page's list, raw and XML
 * views, the request watcher's counting and configuration rules, the cache miss-rate page, and the
 * stuck-thread page's two-look dump. A separate Jetty server runs the status servlet alone to
 * check its allowed-domain list.
 */
package com.dorvavia.management.servlet;

import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.TestBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The management pages of the dorvavia web application (web.xml, its listener connecting to the
 * content hub) in Jetty; then the rules they rest on.
 */
public class ManagementPagesTest extends TestBase
{
    private DorvaviaWebApp webApp;
    private String base;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        webApp = new DorvaviaWebApp(getTempDir());
        // The trailing slash lets get take paths relative to the application's root.
        base = webApp.start("") + "/";
    }

    @Override
    protected void tearDown() throws Exception
    {
        // super.tearDown still runs when stopping the web application throws.
        try {
            webApp.stop();
        } finally {
            super.tearDown();
        }
    }

    public void testManagementPages() throws Exception
    {
        String page = get("status");
        assertTrue(page, page.contains("<title>Dorvavia MBean Status</title>"));
        assertTrue(page, page.contains("application=dorvavia"));
        assertTrue(get("status?image=logotype.gif").startsWith("GIF"));

        String raw = get("status?rawdata=" + URLEncoder.encode("com.dorvavia:application=dorvavia,*", "UTF-8"));
        assertTrue(raw, raw.contains(",name=PersistentContentDataCache:ContentDataMisses:"));
        // Takes the text from the start of the line holding the first ":ContentDataMisses:" up to
        // that marker, i.e. the MBean's object name; on the first line lastIndexOf gives -1, so
        // the start is 0.
        String name = raw.substring(raw.lastIndexOf('\n', raw.indexOf(":ContentDataMisses:")) + 1,
            raw.indexOf(":ContentDataMisses:"));
        // The data view returns XML for just the named MBean.
        String xml = get("status?data=" + URLEncoder.encode(name, "UTF-8"));
        assertTrue(xml, xml.contains("<mbean id=\"" + name + "\">"));
        assertTrue(xml, xml.contains("ContentDataMisses"));

        // the request watcher, switched on from its page, counts the requests
        assertTrue(get("requestwatcher?a=dorvavia&o=setConfiguration&WatchRequests=true&SavedLogSize=5")
            .contains("\"errorCode\":\"OK\""));
        get("status?rawdata=x:y=z");
        String count = get("requestwatcher?a=dorvavia&o=getRequestCount");
        assertTrue(count, count.contains("total\\u003d1") && count.contains("slow\\u003d0"));

        // the miss rate of the CM client's content caches between the last two samples
        String component = name.replaceAll(".*component=([^,]*).*", "$1");
        // Both regexes pull a single key's value (module, component) out of the object name.
        String missRate = "missrate?a=dorvavia&cm=" + name.replaceAll(".*module=([^,]*).*", "$1") + "&c=" + component;
        // A first call has only one sample, so there is no rate yet; the second returns the counts
        // and elapsed milliseconds between the last two samples.
        assertEquals("\"No data\"", get(missRate).trim());
        assertTrue(get(missRate).matches(
            "\\{\"MemoryContentDataMisses\":\\d+, \"PersistentContentDataMisses\": \\d+, \"MilliSecondsElapsed\": \\d+\\}\\s*"));
    }

    public void testStuckThreads() throws Exception
    {
        assertTrue(get("stuckthreads").contains("<a href=\"stuckthreads?uuid="));
        final CountDownLatch release = new CountDownLatch(1);
        // Recurses 20 frames before waiting, so its stack shows waitDeep repeated.
        Thread stuck = new Thread("stuck-in-test") {
            @Override
            public void run()
            {
                waitDeep(20, release);
            }
        };
        stuck.start();
        try {
            // Waits until the thread is actually blocked on the latch before asking the page about
            // it.
            while (stuck.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            // The first request for uuid a returns an empty page, and the same uuid's second
            // request returns the thread dump.
            assertEquals("", get("stuckthreads?uuid=a").trim());
            String dump = get("stuckthreads?uuid=a");
            assertTrue(dump, dump.contains("Thread dump of \"Thread[stuck-in-test"));
            assertTrue(dump, dump.contains("ManagementPagesTest.waitDeep"));
            // another caller's first look shows nothing
            assertEquals("", get("stuckthreads?uuid=b").trim());
        } finally {
            // Releasing and joining keeps the thread from outliving the test.
            release.countDown();
            stuck.join();
        }
    }

    public void testRequestWatcherRules() throws Exception
    {
        // An application name with no watcher MBean yields the NOMB error code.
        String error = get("requestwatcher?a=other&o=getConfiguration");
        assertTrue(error, error.contains("\"errorCode\":\"NOMB\""));
        // getApplications lists dorvavia whatever the a parameter says.
        assertEquals("[\"dorvavia\"]", get("requestwatcher?a=x&o=getApplications").trim());
        get("requestwatcher?a=dorvavia&o=setConfiguration&MaxTimeMillis=-5&SavedLogSize=7&WatchRequests=TRUE");
        // After the request above, MaxTimeMillis still reads 10000 instead of -5, SavedLogSize
        // takes 7, and WatchRequests=TRUE leaves watching off.
        String configuration = get("requestwatcher?a=dorvavia&o=getConfiguration");
        assertTrue(configuration, configuration.contains("\"MaxTimeMillis\":10000"));
        assertTrue(configuration, configuration.contains("\"SavedLogSize\":7"));
        assertTrue(configuration, configuration.contains("\"WatchRequests\":false"));
        // A request with no a parameter gets HTTP 500.
        assertEquals(500, ((HttpURLConnection) new URL(base + "requestwatcher?o=getApplications").openConnection())
            .getResponseCode());
    }

    public void testStatusOnlyForAllowedDomains() throws Exception
    {
        // Port 0 lets Jetty choose a free port, read back from the connector below.
        Server restricted = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        // Spaces and the newline around the entries are ignored, as the assertions below show.
        context.addServlet(StatusServlet.class, "/status").setInitParameter(StatusServlet.ALLOW_DOMAINS_PARAMETER,
            " JMImplementation \n other.domain ");
        restricted.setHandler(context);
        restricted.start();
        try {
            String status = "http://localhost:" + ((ServerConnector) restricted.getConnectors()[0]).getLocalPort()
                + "/status?";
            // an empty query asks the first allowed domain
            assertTrue(read(status + "rawdata=").contains("JMImplementation:type=MBeanServerDelegate:"));
            // The raw view answers a disallowed domain with a plain message.
            assertEquals("domain com.dorvavia not allowed", read(status + "rawdata=com.dorvavia:*").trim());
            // The XML view answers it with a not-allowed element naming the domain.
            assertTrue(read(status + "data=com.dorvavia:name=x").contains("<not-allowed domain=\"com.dorvavia\"/>"));
        } finally {
            restricted.stop();
        }
    }

    /**
     * Each level adds one frame; at depth 0 it blocks on the latch, and on interrupt it restores
     * the flag and returns.
     */
    static void waitDeep(int depth, CountDownLatch latch)
    {
        if (depth > 0) {
            waitDeep(depth - 1, latch);
        } else {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private String get(String path) throws Exception
    {
        return read(base + path);
    }

    private static String read(String url) throws Exception
    {
        InputStream in = new URL(url).openStream();
        try {
            // The \A delimiter makes the whole stream one token, and ISO-8859-1 maps each byte to
            // one char, so a GIF header can be checked as text; an empty body yields "".
            Scanner scanner = new Scanner(in, "ISO-8859-1").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }
}
