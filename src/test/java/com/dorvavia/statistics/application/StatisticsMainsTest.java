/*
 * Runs the statistics command-line mains against the server set up by StatisticsServerTestBase
 * (_main and _settings) and captures what they print. First it logs one page view and waits until
 * it is counted, so the thin and socket clients have data to show. Next come the utilities that
 * read stdin, a poller in a background thread, and the legacy PEAR server, which is written to
 * config files, started, and stopped again. _main is stopped last, which leaves its log files for
 * LogFileTranslator to read.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.examples.statistics.ThinClientExample;
import com.dorvavia.examples.statistics.ThinClientSocketExample;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.statistics.example.ClientExample;
import com.dorvavia.statistics.message.util.LogFileTranslator;
import com.dorvavia.statistics.server.impl.example.TextPresentation;
import com.dorvavia.statistics.thinutil.SummarizingThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.timing.TimePointAnalyzer;
import com.dorvavia.statistics.timing.TimedRequest;
import com.dorvavia.statistics.util.AgentParser;
import com.dorvavia.statistics.util.IpToName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * The statistics mains, on the running server.
 */
public class StatisticsMainsTest extends StatisticsServerTestBase
{
    /**
     * The mains on the running server and its stored files, AgentParser and IpToName on stdin,
     * ClientExample and TextPresentation inside the legacy PEAR statistics server (pear/StatisticsServer).
     */
    public void testMains() throws Exception
    {
        logPageView("1.2", "/news");
        // Waits until the "article" analyzer counts one view of content 1.2.
        waitForCount(_main.getManager(), "article", "1.2", "1");
        String thinUrl = startThinClientServlet();
        TimeResolution minute = TimeResolution.createTimeResolution("MINUTE", _main.getManager().getCalendar());
        // Gives the latest non-empty minute selection, which the second ThinClientExample run
        // queries.
        String selection = _main.getManager().getLatestNonEmptyTimeSelection("article", minute, false).toString();

        String out = runMain(null, ThinClientExample.class, thinUrl);
        assertTrue(out, out.contains("article"));
        out = runMain(null, ThinClientExample.class, thinUrl, "article", selection);
        assertTrue(out, out.contains("1.2"));
        String tcp = _settings.getProperty("statistics.serverUrl.url").substring("tcp://".length());
        out = runMain(null, ThinClientSocketExample.class, tcp, "article", "MINUTE");
        assertTrue(out, out.contains("Available analyzers: ") && out.contains("article"));

        out = runMain("Mozilla/5.0 (Windows NT 10.0; Win64; x64) Firefox/115.0\n", AgentParser.class);
        assertTrue(out, out.contains("--> "));
        out = runMain("127.0.0.1\n", IpToName.class);
        assertTrue(out, out.contains("127.0.0.1 --> localhost"));
        out = runMain(null, TimedRequest.class);
        assertTrue(out, out.startsWith("closed, messages:"));
        assertEquals("server/A/C/{} 10\nserver/A/B/{} 10\nserver/A/A/{} 90\n", runMain(null, TimePointAnalyzer.class));

        // polls the simulated thin manager once a second for ever: its first report is enough
        final ByteArrayOutputStream polled = new ByteArrayOutputStream();
        // System.out is swapped by hand because this main never returns, so runMain cannot be
        // used.
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(polled, true, "UTF-8"));
        Thread poller = new Thread() {
            public void run() {
                SummarizingThinTimeBinGroup.main(new String[] { "sim", "article", "/news", "int0" });
            }
        };
        // A daemon thread, so its endless polling does not keep the JVM alive.
        poller.setDaemon(true);
        try {
            poller.start();
            // Waits at most 400 × 50 ms, that is 20 seconds, for the first printed line.
            for (int i = 0; i < 400 && polled.size() == 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            // Restores stdout for the rest of the test while the poller keeps running.
            System.setOut(stdout);
        }
        assertTrue(polled.toString("UTF-8"), polled.toString("UTF-8").startsWith("int0="));

        // the PEAR-era examples read the legacy server's StatisticsManager in their own JVM
        File pear = new File(getTempDir(), "pear");
        // Each module's config is copied with port 8049 replaced by a free port and
        // "=statistics-manager" replaced by an absolute temp path.
        String port = String.valueOf(freePort());
        for (String module : new String[] { "StatisticsServer", "StatisticsManager", "StatisticsLocale",
            "StatisticsEcho", "MBeanServer", "RMIRegistry" }) {
            String config = read(getClass().getClassLoader().getResourceAsStream("pear/" + module + ".properties"))
                .replace("8049", port)
                .replace("=statistics-manager", "=" + new File(getTempDir(), "manager").getAbsolutePath());
            pear.mkdirs();
            FileOutputStream file = new FileOutputStream(new File(pear, module + ".properties"));
            // Written as ISO-8859-1, the encoding of properties files.
            file.write(config.getBytes("ISO-8859-1"));
            file.close();
        }
        ApplicationFactory.createApplication(new String[] { new File(pear, "StatisticsServer.properties").getPath() });
        try {
            out = runMain(null, ClientExample.class);
            assertTrue(out, out.startsWith("echo\nNo data for echo"));
            out = runMain("select echo\ncontext\n", TextPresentation.class);
            assertTrue(out, out.contains("AnalyzerContext for 'echo'"));
        } finally {
            // Stopped in finally, so the legacy server does not outlive a failed assertion.
            ApplicationFactory.stop();
        }

        // Stops the main server before its log files are read. _main is set to null afterwards.
        _main.stop();
        _main = null;
        File[] logs = new File(getTempDir(), "data").listFiles();
        List<String> args = new java.util.ArrayList<String>();
        for (File log : logs) {
            // Only files whose names start with "log." are passed to LogFileTranslator.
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
        // Both streams are saved and restored in finally, even when the main throws; the
        // reflective invoke wraps such exceptions in InvocationTargetException.
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream((stdin == null ? "" : stdin).getBytes("UTF-8")));
        try {
            // The cast to Object passes the array as the single main argument instead of spreading
            // it as varargs.
            mainClass.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return printed.toString("UTF-8");
    }
}
