package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.TimeBinHashMap;
import com.dorvavia.statistics.TimeBinInt;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Analyzer that echoes all messages to log (logger or std.out).
 *
 * <h3>Simple statistics</h3>
 * 
 * The EchoAnalyzer provides a message count, type=messagecount, class={@link com.dorvavia.statistics.TimeBinInt}.
 * <br>The last message can be found in the time bin "lastmessage", class=TimeBinHashMap,
 * field="time" (time in millis of the message) and "timeStr" a formatted string representation of "time".
 * Other fields in the TimeBinHashMap are copies of the fields in the received message.
 * <p>Each message type gets a time bin named after the type, class=TimeBinHashMap, holding
 * the last message of that type in field "lastmessage".
 * <p>Field name="countInRes" contains a Integer for the number of messages counted from the start of the time bin.
 *
 * <h3>Complex statistics.</h3>
 * See {@link TrailAnalyzer}.
 */
public class EchoAnalyzer extends CommonAnalyzer {
    /**
     * Used by message for the per-message log line when verbose is positive.
     */
    protected static final Logger logger = Logger.getLogger(EchoAnalyzer.CLASS);
    
    protected int verbose = 0;

    protected String logLevelStr = "FINE";
    
    protected Level logLevel;
    
    /**
     * Reads "verbose" (default 0) and "loglevel" (default "FINE"). An unrecognized level name
     * never fails configuration.
     */
    @Override
    protected void configureInternal(AnalyzerConfiguration config) throws IllegalArgumentException {
        verbose = config.getPropertyAsInt("verbose", 0);
        logLevelStr = config.getProperty("loglevel", "FINE");
        // Will use logLevel = FINE if logLevelStr does not match any log level constant in Level.
        try {
            logLevel = Level.parse(logLevelStr);
        } catch (IllegalArgumentException iae) {
            // use logLevel = Level.FINE
            logLevel = Level.FINE;
        }            
    }
    
    /**
     * Every message bumps "messagecount" and overwrites "lastmessage". Only LogMsgBase messages
     * also update a bin named after their type.
     */
    @Override
    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
        // Count number of received messages.
        TimeBinInt bin = (TimeBinInt) context.findTimeBin(timeSelection, "messagecount", "com.dorvavia.statistics.TimeBinInt");
        bin.add(1);
        
        String loggerMsg = null;
        // Any positive verbose logs at logLevel. Values of 1000 or more also print to standard
        // output, so both outputs happen at that level.
        if (verbose > 0) {
            logger.log(logLevel, "ECHO-" + bin.get() + ": " + msg.toString());
        }
        if (verbose >= 1000) {
            System.out.println("ECHO: " + msg);
        }
        // Copy values of last message
        TimeBinHashMap tbm = (TimeBinHashMap) context.findTimeBin(timeSelection, "lastmessage", "com.dorvavia.statistics.TimeBinHashMap");
        // Format message time somehow.
        TimeResolution timeRes = new TimeResolution(1, context.getManager().getCalendar());
        String timeStr = timeRes.formatDateAsPeriod(null, new Date(msg.getTime()));
        // Stored as the decimal string of the epoch millis, next to the formatted "timeStr".
        tbm.set("time", String.valueOf(msg.getTime()));
        tbm.set("timeStr", timeStr);
        tbm.set("type", msg.getType());
        tbm.set("LogMsg.class", msg.getClass().getName());
        // Only LogMsgBase exposes its field keys, so other message types skip field copying and
        // the per-type bin.
        if (msg instanceof LogMsgBase) {
            StringBuffer msgToString = new StringBuffer();
            LogMsgBase logMsgBase = (LogMsgBase) msg;
            Iterator i = logMsgBase.getInternalFieldsKeyIterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                // A key whose lookup fails is skipped, so it is neither copied nor listed in the
                // per-type "lastmessage".
                try {
                    Object value = logMsgBase.getField(key);
                    tbm.set(key, value);
                    // Builds "key=value " pairs, for example "a=1 b=2 " with a trailing space.
                    msgToString.append(key);
                    msgToString.append('=');
                    msgToString.append(value);
                    msgToString.append(" ");
                } catch (NoSuchFieldException ignore) {
                }
            }
            // Count number of messages of message type.
            tbm = (TimeBinHashMap) context.findTimeBin(timeSelection, msg.getType(), "com.dorvavia.statistics.TimeBinHashMap");
            tbm.set("lastmessage", msgToString.toString());
            // Also count the number of messages of this type in current time resolution.
            Integer count = (Integer) tbm.get("countInRes");
            // The first message of this type in the bin starts the count at 1, and each later one
            // adds one.
            if (count == null) {
                count = new Integer(1);
            } else {
                count = new Integer(1 + count.intValue()); 
            }
            tbm.set("countInRes", count);
        }
    }
}
