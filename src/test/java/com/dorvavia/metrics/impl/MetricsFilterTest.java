/*
 * Tests timing metrics end to end: a duration is recorded, aggregated by the process-wide reporter
 * server and read back either from its ThinManager or through MetricsDataServlet. The two web
 * tests each start an embedded Jetty server on a free port, send real HTTP requests and stop the
 * server in a finally block. Aggregation is read by polling, because counts may not be visible
 * right after a request or log call. The reporter server is reached statically and shared by the
 * whole process, so expected counts hold only if no other code logs under the same analyzer and
 * key.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.metrics.MetricsReporter;
import com.dorvavia.metrics.MetricsReporterServerManager;
import com.dorvavia.metrics.impl.presentation.MetricsDataServlet;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.test.common.TestBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Durations recorded in process, by a MetricsReporter and by MetricsFilter around requests,
 * shown by MetricsDataServlet.
 */
public class MetricsFilterTest extends TestBase
{
    /**
     * Minimal page for the filter to time; its fixed body lets the test check that the filter
     * passed the response through unchanged.
     */
    public static class PageServlet extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            resp.getWriter().print("page");
        }
    }

    /**
     * Page whose every GET fails, used to see what the filter does with a servlet exception.
     */
    public static class FailingServlet extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException
        {
            // Thrown out of doGet, so it travels back through the filter chain to the container.
            throw new ServletException("page failed");
        }
    }

    /** An error of the timed page reaches the container, which answers 500. */
    public void testFilterPassesErrorsOn() throws Exception
    {
        ServletContextHandler context = new ServletContextHandler();
        // Registered with no init parameters and for REQUEST dispatches only, in front of the
        // failing servlet's path.
        context.addFilter(new FilterHolder(MetricsFilter.class), "/fail", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(FailingServlet.class, "/fail");
        // Port 0 lets the system pick a free port; the real one is read from the first connector
        // once the server has started.
        Server server = new Server(0);
        server.setHandler(context);
        server.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:"
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fail").openConnection();
            // Reading the response code sends the request; a 500 shows that the exception was not
            // swallowed or turned into a normal page.
            assertEquals(500, connection.getResponseCode());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop();
        }
    }

    /**
     * Two page requests pass through the filter, which records them; the test then checks the
     * aggregated call count and the data servlet's text output.
     */
    public void testFilterTimesRequestsAndDataServletShowsThem() throws Exception
    {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/app");
        FilterHolder filter = new FilterHolder(MetricsFilter.class);
        // The name and op parameters together give the analyzer "web.request" that is polled
        // below; "key" gives the row "pages".
        filter.setInitParameter("metrics-name", "web");
        filter.setInitParameter("metrics-op", "request");
        filter.setInitParameter("key", "pages");
        context.addFilter(filter, "/page", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(PageServlet.class, "/page");
        // The data servlet sits in the same context as the page, so the later read needs no second
        // server.
        context.addServlet(MetricsDataServlet.class, "/metrics");
        Server server = new Server(0);
        server.setHandler(context);
        server.start();
        try {
            String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app";
            // Each read is one timed request, so after these two calls the expected number of
            // calls is "2".
            assertEquals("page", read(base + "/page"));
            assertEquals("page", read(base + "/page"));

            ThinManager metrics = ((StatisticsMetricsReporterServer) MetricsReporterServerManager
                .getMetricsReporterServer()).getThinManager();
            TimeResolution forever = new TimeResolution(TimeResolution.FOREVER, metrics.getCalendar());
            // Waits because the recorded durations may not be visible in the aggregate as soon as
            // the response has arrived.
            waitForCalls(metrics, "web.request", forever, "pages", "2");

            // The name and op query parameters select the same analyzer the filter fed; fmt=text
            // asks for the textual form that is searched for the key.
            String page = read(base + "/metrics?name=web&op=request&fmt=text");
            assertTrue(page, page.contains("pages"));
        } finally {
            server.stop();
        }
    }

    /** Durations land in the histogram bins of their range; count, min and max follow. */
    public void testReporterRecordsDurations() throws Exception
    {
        // Uses the same process-wide server as the filter, with its own name "reportertest", so
        // its counts stay separate from "web.request".
        MetricsReporter reporter = MetricsReporterServerManager.getMetricsReporterServer()
            .createMetricsReporter("reportertest");
        // Worked bins: 12 and 15 fall in "10-19 ms" and 30 falls in "20-49 ms", so the bins hold 2
        // and 1, the minimum is 12 and the maximum is 30.
        reporter.logDuration("op", "k", 12);
        reporter.logDuration("op", "k", 30);
        reporter.logDuration("op", "k", 15);

        ThinManager metrics = ((StatisticsMetricsReporterServer) MetricsReporterServerManager
            .getMetricsReporterServer()).getThinManager();
        TimeResolution forever = new TimeResolution(TimeResolution.FOREVER, metrics.getCalendar());
        // All three calls must be counted before the other statistics are read, or the minimum,
        // maximum and bins could still be partial.
        waitForCalls(metrics, "reportertest.op", forever, "k", "3");
        assertEquals("12", metrics.getLatestValue("reportertest.op", forever, "k", "minTime"));
        assertEquals("30", metrics.getLatestValue("reportertest.op", forever, "k", "maxTime"));
        assertEquals("2", metrics.getLatestValue("reportertest.op", forever, "k", "10-19 ms"));
        assertEquals("1", metrics.getLatestValue("reportertest.op", forever, "k", "20-49 ms"));
    }

    /**
     * Polls at most 100 times with 50 ms sleeps, about five seconds in all, and stops early once
     * numberOfCalls equals the expected string.
     */
    private static void waitForCalls(ThinManager metrics, String analyzer, TimeResolution res, String key,
                                     String calls) throws Exception
    {
        for (int i = 0; i < 100 && !calls.equals(metrics.getLatestValue(analyzer, res, key, "numberOfCalls")); i++) {
            Thread.sleep(50);
        }
        // Asserting again after the loop turns a timeout into a failure that shows the last value
        // seen.
        assertEquals(calls, metrics.getLatestValue(analyzer, res, key, "numberOfCalls"));
    }

    /**
     * Reads the whole body one byte at a time and casts each byte to a char, which gives the right
     * text only for single-byte characters such as the ASCII bodies used here.
     */
    private static String read(String url) throws IOException
    {
        InputStream in = new URL(url).openStream();
        try {
            StringBuilder text = new StringBuilder();
            for (int c; (c = in.read()) >= 0;) {
                text.append((char) c);
            }
            return text.toString();
        } finally {
            // Closing in finally releases the connection's stream even if a read throws.
            in.close();
        }
    }
}
