/*
 * Reads the configured field of each message as text and counts one in the TimeBinInt keyed by
 * that value in the message's time selection. Messages lacking the field, or whose value is null,
 * are not counted.
 */
package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.TimeBinInt;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * Counts the messages per value of one field (property "field", default "request").
 */
public class FieldAnalyzerBase extends CommonAnalyzerBase {
    static final long serialVersionUID = 4170638021347781275L;

    protected String field = "request";

    protected void configureInternal(AnalyzerConfiguration config) throws IllegalArgumentException {
        // Runs from configure after the name is set, so a missing property resets the field to
        // "request".
        field = config.getProperty("field", "request");
    }

    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
        String value;
        try {
            value = msg.getFieldAsString(field);
        } catch (NoSuchFieldException e) {
            return;
        }
        if (value == null) {
            return;
        }
        // The class name is the data that createTimeBin receives for a key that has no bin yet, so
        // it builds a TimeBinInt by reflection.
        TimeBinInt bin = (TimeBinInt) context.findTimeBin(timeSelection, value, TimeBinInt.class.getName());
        bin.add(1);
    }
}
