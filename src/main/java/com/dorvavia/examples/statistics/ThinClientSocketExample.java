/*
 * Command-line client that connects to a statistics server through a socket-based ThinManager and
 * lists its analyzers. Given an analyzer and a resolution name, it also prints the latest time-bin
 * group as a text table. main parses the host and optional port and prints the analyzer names. It
 * then gathers keys and bins in two parallel lists, so it can size the key column by the longest
 * key before printing. formatBin prints one row per key, and printSpaces does all the padding.
 */
package com.dorvavia.examples.statistics;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinManagerHTTPFactory;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * 
 *         Example how to use ThinClient socket connection to
 *         ThinManagerServlet to get data from DateTimeAnalyzer.
 * 
 */
@PublicApi
public class ThinClientSocketExample {

    protected final static String CLASS = ThinClientSocketExample.class
            .getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Used when the host argument has no colon after its first character.
     */
    static int DEFAULT_PORT = 8609;

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Usage: <command> host[:port] [analyzer resolution]");
            return;
        }

        String host = args[0];

        int port = DEFAULT_PORT;

        // A colon at index 0 is not treated as a separator. For srv:9000 the host becomes srv and
        // the port 9000, while a non-numeric port makes parseInt throw.
        if (host.indexOf(":")>0) {
            String parts[] = args[0].split(":");
            host = parts[0];
            port = Integer.parseInt(parts[1]);
        }

        ThinManager manager = ThinManagerHTTPFactory
                .createThinManagerUsingSocket(
                host, port, 1000000L, 1000, Calendar.getInstance(
                        TimeZone.getDefault(), Locale.getDefault()));

        String[] analyzers = manager.listAnalyzers();

        if (analyzers == null) {
            System.err.println("Couldn't get analyzers");

            return;
        }

        System.out.print("Available analyzers: ");

        // Each name is followed by a comma and a space, the last one included.
        for (int i = 0; i < analyzers.length; i++) {
            System.out.print(analyzers[i] + ", ");
        }

        System.out.println();

        // With only a host, or a host and an analyzer, the run stops after the analyzer list.
        if (args.length >= 3) {
            ThinAnalyzerContext context = manager
                    .getThinAnalyzerContext(args[1]);

            if (context == null) {
                System.err.println("No analyzer with name '" + args[1] + "'");

                return;
            }

            ThinTimeBinGroup group = context.getLatestThinTimeBinGroup(
                    new TimeResolution(TimeResolution.parseResolutionName(args[2]), 
                            manager.getCalendar()), false);

            if (group != null) {
                Enumeration<?> keys = group.enumerateKeys();

                String key = null;

                List<ThinTimeBin> bins = new LinkedList<ThinTimeBin>();

                List<String> keyList = new LinkedList<String>();

                String longestKey = "";

                ThinTimeBin bin;

                // Keys and bins are appended in the same order, so the two lists stay aligned for
                // the paired iteration below.
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();

                    bins.add(bin = group.getThinTimeBin(key));

                    keyList.add(key);

                    if (key.length() > longestKey.length()) {
                        longestKey = key;
                    }
                }

                // The header's field names come from the first bin only.
                if (!bins.isEmpty()) {
                    bin = bins.get(0);

                    String[] fieldNames = bin.getFieldNames();

                    System.out.print("Key");
                    // Key is three characters, so longestKey.length() - 1 spaces make the header
                    // column as wide as a row's key plus its padding. For a five-character longest
                    // key, both come to seven characters.
                    printSpaces(longestKey.length() - 1, System.out);

                    for (int field = 0; field < fieldNames.length; field++) {
                        System.out.print(fieldNames[field] + "  ");
                    }
                    
                    System.out.println();
                }

                Iterator<ThinTimeBin> binIter = bins.iterator();

                Iterator<String> keyIter = keyList.iterator();

                while (binIter.hasNext()) {
                    formatBin(keyIter.next(), longestKey, binIter.next());
                }
            }
        }
    }

    static void formatBin(String key, String longestKey, ThinTimeBin bin) {
        System.out.print(key);

        printSpaces(longestKey.length() - key.length() + 2, System.out);

        String fields[] = bin.getFieldNames();

        for (int field = 0; field < fields.length; field++) {
            String value = bin.getField(fields[field]);

            // Right-aligns a value under its field name. Field count (5 characters) with value 12
            // (2 characters) gets three spaces first; a value as long as its name or longer gets
            // none.
            int diff = fields[field].length() - value.length();

            if (diff > 0) {
                printSpaces(diff, System.out);
            }

            System.out.print(value + "  ");
        }

        System.out.println();
    }

    /**
     * Zero or negative counts print nothing.
     */
    static void printSpaces(int numSpaces, PrintStream out) {
        for (int i = 0; i < numSpaces; i++) {
            out.print(" ");
        }
    }
}
