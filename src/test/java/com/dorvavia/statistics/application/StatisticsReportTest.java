package com.dorvavia.statistics.application;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The report web application (statistics) on the running server.
 */
public class StatisticsReportTest extends StatisticsServerTestBase
{
    /** The report page (index.jsp) shows the chart (ChartServlet's PNG) and table of the logged views. */
    public void testReportPageShowsChartAndTable() throws Exception
    {
        logPageView("1.2", "/news");
        logPageView("1.2", "/news");
        waitForCount(_main.getManager(), "article", "1.2", "2");
        WebAppContext report = new WebAppContext(new File(System.getProperty("basedir", "."),
            "src/main/webapp/statistics").getPath(), "/statistics");
        report.setInitParameter("p.connectionPropertiesUrl",
            new File(getTempDir(), "connection.properties").toURI().toString());
        report.setThrowUnavailableOnStartupException(true);
        // JSP: Jasper's initializer, found by the annotation configuration in the container's jars
        _jetty.stop();
        Configuration.ClassList.setServerDefault(_jetty).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
        report.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
        _jetty.setHandler(report);
        _jetty.start();
        String base = "http://localhost:" + ((ServerConnector) _jetty.getConnectors()[0]).getLocalPort() + "/statistics/";

        // report 1.2 of the view article, per minute of this hour
        String page = read(base + "index.jsp?cat=articles&type=pageviews&rep=1.2");
        assertTrue(page, page.contains("<td>2</td>"));
        Matcher chart = Pattern.compile("src=\"([^\"]*chart.png[^\"]*)\"").matcher(page);
        assertTrue(page, chart.find());
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(base), chart.group(1)).openConnection();
        assertEquals("image/png", connection.getContentType());
        assertTrue(read(connection.getInputStream()).startsWith("\u0089PNG"));
    }

    /** A line chart of type 2 with an overlay and no value name is built by both chart factories. */
    public void testLineChartWithoutValueNameIsBuilt() throws Exception
    {
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", Calendar.getInstance());
        TimeSelection now = minute.createSelection(System.currentTimeMillis());
        TimeInterval interval = new TimeInterval(now, now);
        assertNotNull(com.dorvavia.statistics.presentation.jfreechart.StatisticsChartFactory.createTimedChart(
            interval, -1, minute, "views", null, null, 2, 2, null));
        assertNotNull(com.dorvavia.statistics.jfreechart.StatisticsChartFactory.createTimedChart(
            interval, -1, minute, "views", null, null, 2, 2, null));
    }
}
