/*
 * Collects operating-system statistics by running the sar command and exposes them as a sorted map
 * of column label to value text. Construction first probes whether plain sar runs with exit status
 * 0, then takes one sample. Each sample runs a fixed list of sar reports and parses the column
 * label line and the first value line of each. Later calls to sampleOSInfo write new values over
 * old ones in the same map. start and stop do nothing, isRunning always reports true, and name is
 * never assigned here.
 */
package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gathers info about the OS the application is running on using relevant
 * commands such as "sar".
 */
public class OSInfo implements OSInfoMBean
{
    protected final static String CLASS = OSInfo.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Set by checkHasSar; while false, sampleOSInfo adds nothing.
     */
    boolean hasSar = false;

    /**
     * TreeMap keyed by column label, so keys iterate in sorted order; values are kept as text.
     */
    Map statistics;
    
    /**
     * Only stored; nothing here reads it, and main passes null.
     */
    ConfigRead config;
    
    String name;
    
    /**
     * Public constructor.
     * @param config The configuration.
     */
    public OSInfo(ConfigRead config)
    {
        final String methodName = "OSInfo";
        logger.entering(CLASS, methodName, config);
        try
        {
            this.config = config;
            // Has to come before sampleOSInfo, which reads hasSar, and the map has to exist before
            // sampleOSInfo, since addStatistics writes into it.
            checkHasSar();
            statistics = new TreeMap();
            sampleOSInfo();
        }
        finally
        {
            logger.exiting(CLASS, methodName);
        }
    }
    
    public boolean getHasSar()
    {
        return hasSar;
    }

    public Map getStatistics()
    {
        return statistics;
    }

    public void checkHasSar()
    {
        final String methodName = "checkHasSar";
        logger.entering(CLASS, methodName);
        try {
          // The output is discarded; only whether sar launches and exits with status 0 matters. A
          // missing binary makes exec throw IOException, which counts as absent as well.
          getStdout(new String[] {"sar"});
          hasSar = true;
        } catch (IOException e) {
            hasSar = false;
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public void sampleOSInfo()
    {
        final String methodName = "sampleOSInfo";
        logger.entering(CLASS, methodName);
        try {
            if (hasSar) {
                // Each report is run with interval 0. A report that fails with IOException or has
                // mismatched columns is logged and skipped, and the other reports still run.
                addStatistics(new String[] {"sar", "0", "-B"});
                addStatistics(new String[] {"sar", "0", "-b"});
                addStatistics(new String[] {"sar", "0", "-c"});
                addStatistics(new String[] {"sar", "0", "-n", "SOCK"});
                addStatistics(new String[] {"sar", "0", "-u"});
                addStatistics(new String[] {"sar", "0", "-q"});
                addStatistics(new String[] {"sar", "0", "-r"});
                addStatistics(new String[] {"sar", "0", "-R"});
                addStatistics(new String[] {"sar", "0", "-W"});
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public void addStatistics(final String[] command)
    {
        final String methodName = "addStatistics";
        try {
            String stdout = getStdout(command);
            logger.info("got " + stdout);
            StringTokenizer tokenizer = new StringTokenizer(stdout, "\n");
            // Expects at least three non-blank lines (heading, labels, values); blank lines are
            // skipped because StringTokenizer never returns empty tokens, and fewer lines make
            // nextToken throw NoSuchElementException out of this method.
            tokenizer.nextToken();   // skip rubbish first row
            String labelString = tokenizer.nextToken();
            String valueString = tokenizer.nextToken();
            logger.info("labelString=" + labelString);
            logger.info("valueString=" + valueString);
            String labels[] = split(labelString);
            String values[] = split(valueString);
            // If the label and value counts differ, nothing from this report is added.
            if (labels.length != values.length) {
               logger.logp(Level.SEVERE, CLASS, methodName,
                           "Different number of labels and values (\""+stdout+"\")");
            } else {
                // Starts at 1, so the first column is never stored; e.g. labels [T, %user,
                // %system] with values [V, 1.0, 0.5] add %user=1.0 and %system=0.5. A label
                // already added by an earlier report is overwritten.
                for (int i = 1; i < labels.length; i++) {
                    logger.info("adding " + labels[i] + "=" + values[i]);
                    statistics.put(labels[i], values[i]);
                }
            }
        } catch (IOException e) {
            logger.logp(Level.SEVERE, CLASS, methodName, "Error getting statistics", e);
        }
    }

    /**
     * Splits a whitespace-delimited line into an array of strings.
     */
    String[] split(final String string)
    {
        ArrayList retVal = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(string);
        while (tokenizer.hasMoreTokens()) {
            retVal.add(tokenizer.nextToken());
        }
        return (String[])retVal.toArray(new String[0]);
    }

    /**
     * Runs a command and returns what it wrote to stdout.
     */
    public String getStdout(final String[] command) throws IOException
    {
        // stdout is read to its end before waitFor; stderr is not read.
        Process p = Runtime.getRuntime().exec(command);
        InputStream stdin = new BufferedInputStream(p.getInputStream());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while(true) {
            byte tmp[] = new byte[1024];
            int bytes = stdin.read(tmp);
            if (bytes == -1) {
                break;
            } else if (bytes > 0) {
                buffer.write(tmp, 0, bytes);
            }
        }
        int exitStatus = 0;
        try {
            exitStatus = p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            // An interrupted wait kills the process and counts as a failure with status 255.
            exitStatus = 255;
        }
        if (exitStatus == 0) {
            // ISO-8859-1 maps each byte to one char, so no byte sequence is rejected while
            // decoding.
            return buffer.toString("ISO-8859-1");
        } else {
            throw new IOException("got exit status "+exitStatus);
        }
    }
    
    public void start() throws Exception
    {
    }

    public void stop() throws Exception
    {
    }

    public boolean isRunning()
    {
        return true;
    }

    public String getName()
    {
        return name;
    }

    public static void main(String[] args)
    {
        // Takes one sample without configuration and prints each key=value pair in sorted key
        // order.
        OSInfo osInfo = new OSInfo(null);
        Iterator iterator = osInfo.statistics.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            System.out.println(key+"="+value);
        }
    }
}
