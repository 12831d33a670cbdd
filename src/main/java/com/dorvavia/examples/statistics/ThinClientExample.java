/*
 * Command-line client that reads a statistics server through a ThinManager over HTTP and prints
 * what it finds to standard output. main builds the manager from the URL argument, wraps it in an
 * instance, and picks one of three printers by argument count. These print the analyzer list, the
 * available time-bin groups per resolution for one analyzer, or a key-by-key dump of one or more
 * time selections. Each printer prints a message and returns on a null lookup, and otherwise
 * prints through printTimeBin or toString.
 */
package com.dorvavia.examples.statistics;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinManagerHTTPFactory;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Calendar;
import java.util.Enumeration;

/** 
 * A simple program for doing some of the most basic read-only
 * operations on a stat server:
 * - List analyzers
 * - List available timebins
 * - Dump (all keys in) a TimeBinGroup
 * 
 * All with low-overhead ThinClient requests to a remote ThinManagerServlet.
 */
@PublicApi
public class ThinClientExample {

    /**
     * The only state. All three printers share it, and it supplies the calendar used to build
     * resolutions and parse selections.
     */
    protected ThinManager thinManager;

    public ThinClientExample(ThinManager t) {
        thinManager = t;
    }

    public void printAnalyzerList() {
        String[] analyzers = thinManager.listAnalyzers();
        // A null list and an empty list get different messages: null points only to the server
        // URL, while empty also points to the server's configuration.
        if (analyzers == null) {
            System.out.println("No analyzers. Check server URL");
            return;
        }
        if (analyzers.length == 0) {
            System.out
                    .println("No analyzers. Check server URL or statistics server configuration");
            return;
        }
        for (int i = 0; i < analyzers.length; i++) {
            System.out.println(analyzers[i]);
        }
    }

    public void printAvailable(String analyzerName) {

        ThinAnalyzerContext ac = thinManager
                .getThinAnalyzerContext(analyzerName);
        if (ac == null) {
            System.out.println("No analyzer with name '" + analyzerName + "'");
            return;
        }
        // Three resolutions are queried, built from the integers 6, 8 and 12 with the manager's
        // calendar. If one has no data, a notice is printed and the loop moves on to the next.
        TimeResolution timeResolutions[] = { new TimeResolution(6,
                thinManager.getCalendar()),
                new TimeResolution(8, thinManager.getCalendar()),
                new TimeResolution(12, thinManager.getCalendar()) };
        for (int i = 0; i < timeResolutions.length; i++) {
            TimeMultiSelection tms = ac
                    .getAvailableTimeBinGroups(timeResolutions[i]);
            if (tms != null) {
                System.out.println(tms);
            } else {
                System.out.println("No data for resolution "
                        + timeResolutions[i]);
            }
        }
    }

    public void printTimeBinGroup(String analyzerName, String timeSelectionStr) {
        ThinAnalyzerContext ac = thinManager
                .getThinAnalyzerContext(analyzerName);
        if (ac == null) {
            System.out.println("No analyzer with name '" + analyzerName + "'");
            return;
        }
        // A null result is treated as a parse failure, and the hint shows the accepted format.
        TimeSelection timeSelection = TimeSelection.createTimeSelection(
                timeSelectionStr, thinManager.getCalendar());
        if (timeSelection == null) {
            System.out.println("TimeSelection parse error: " + timeSelectionStr);
            System.out
                    .println("Example of valid format: HOUR_6_-1_20050217_1500_C");
            return;
        }
        ThinTimeBinGroup tbg = ac.getThinTimeBinGroup(timeSelection);
        if (tbg != null) {
            System.out.println("Dump of all keys and TimeBins:");
            // Keys are cast to String, so a non-String key ends the dump with a
            // ClassCastException, which main catches.
            for (Enumeration<?> e = tbg.enumerateKeys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                ThinTimeBin tb = tbg.getThinTimeBin(key);
                System.out.println("--- '" + key + "':");
                printTimeBin(tb);
            }
            System.out.println();
            System.out.println("keyCount=" + tbg.getKeyCount() + " isClosed="
                    + tbg.isClosed());
        } else {
            System.out.println("No data for " + timeSelection);
        }
    }

    /**
     * Prints one name=value line per field, in the order getFieldNames returns them; a bin with no
     * fields prints nothing.
     */
    public static void printTimeBin(ThinTimeBin tb) {
        String fieldNames[] = tb.getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            String value = tb.getField(fieldNames[i]);
            System.out.println(fieldNames[i] + "=" + value);
        }

    }

    public static void main(String[] argv) {
        try {
            if (argv.length < 1) {
                System.err.println("Usage:");
                System.err.println("List all analyzers:");
                System.err.println("   ThinClientExample <thinManagerUrl>");
                System.err.println("List available data for one analyzer:");
                System.err
                        .println("   ThinClientExample <thinManagerUrl> <analyzer>");
                System.err.println("Dump the specified ThinimeBinGroup:");
                System.err
                        .println("   ThinClientExample <thinManagerUrl> <analyzer> <timeSelection>");
                // With no URL argument, the usage text goes to standard error and the process
                // exits with status -1.
                System.exit(-1);
            }
            String thinManagerUrl = argv[0];
            // Fixed settings handed to the factory; only the URL comes from the command line.
            long remoteGroupAllowedOldness = 1000L;
            int defaultMaxGroups = 100;
            Calendar calendar = null; /* default */

            ThinManager thinManager = ThinManagerHTTPFactory
                    .createThinManager(thinManagerUrl,
                            remoteGroupAllowedOldness, defaultMaxGroups,
                            calendar);

            ThinClientExample thinClientExample = new ThinClientExample(
                    thinManager);

            if (argv.length == 1) {
                thinClientExample.printAnalyzerList();
            } else if (argv.length == 2) {
                thinClientExample.printAvailable(argv[1]);
            } else if (argv.length >= 3) {
                // From the third argument on, each argument is a separate time selection dumped
                // for the same analyzer. For example, url A S1 S2 dumps S1 and then S2 for A.
                for (int i = 2; i < argv.length; i++) {
                    thinClientExample.printTimeBinGroup(argv[1], argv[i]);
                }
            }
        } catch (Exception e) {
            // Any exception from setup or printing ends the run with a stack trace instead of a
            // message.
            e.printStackTrace();
        }
    }
}
