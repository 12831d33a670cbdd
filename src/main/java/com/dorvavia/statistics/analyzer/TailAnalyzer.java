package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.Serializable;

/**
 * Simple analyzer that keeps the last N messages as time steps.
 * 
 * <p>Configuration parameters:
 * <ul>
 *  <li>key - controls which time bin messge is stored in
 *  <li>id - (name) of field in LogMsg with integer id if time steps. 
 *  <li>msg - (name) of field in LogMsg message if time steps. 
 *  <li>msgasdata - store LogMsg as data (not limited to fields stored as configuration.) 
 *  <li>datafield - (name) of field in LogMsg to store as data. 
 *  <li>maxsteps - max number of time steps to keep.
 *  <li>maxageseconds - max age of messages in a time step to keep.
 * </ul>
 */
public class TailAnalyzer extends CommonAnalyzer {

    /**
     * Stored message itself as data.
     */
    boolean msgAsData = false;

    /**
     * Field to use to partition stored messages as separate time bins.
     */
    String keyField = null;

    /**
     * Field with id of time step as int.
     */
    String idField = "id";

    /**
     * Field with message as string.
     */
    String msgField = "msg";

    /**
     * Field that can be stored as string data.
     */
    String dataField = null;

    /**
     * Max number of time steps to keep.
     */
    int maxSteps = 20;

    /**
     * Max age of stored message.
     */
    long maxStepAgeMs = -1;

    /**
     * These defaults differ from the field initializers: maxsteps falls back to 1000, not 20. The
     * maxageseconds default of 24*60*60 = 86400 gives maxStepAgeMs 86,400,000. The 1000L makes the
     * multiply a long.
     */
    @Override
    protected void configureInternal(AnalyzerConfiguration config) throws IllegalArgumentException {
        msgAsData = config.getPropertyAsBoolean("msgasdata", false);
        keyField = config.getProperty("key", null);
        idField = config.getProperty("id", "id");
        msgField = config.getProperty("msg", "msg");
        dataField = config.getProperty("datafield", null);

        // Configuration parameter maxsteps contains max number of time steps to keep.
        maxSteps = config.getPropertyAsInt("maxsteps", 1000);
        // Configuration parameter maxageseconds
        maxStepAgeMs = 1000L * config.getPropertyAsInt("maxageseconds", 24 * 60 * 60);
    }

    /**
     * Messages are partitioned by the value of the key field. Missing or unreadable fields never
     * fail the message: id stays -1, and msgStr and data stay null.
     */
    @Override
    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
        String key = null;
        if (keyField != null) {
            // Existing field in message for storage of data time steps.
            try {
                key = msg.getFieldAsString(keyField);
            } catch (Exception ignore) {
            }
        }
        if (key == null) {
            // If no key field specified or configured field not present, used known key field.
            key = ".";
        }

        // The cast depends on createTimeBin below producing a TimeBinTail for every bin this
        // analyzer owns.
        TimeBinTail bin = (TimeBinTail) context.findTimeBin(timeSelection, key, null);
        int id = -1;
        try {
            id = msg.getFieldAsInt(idField);
        } catch (Exception ignore) {
        }
        String msgStr = null;
        try {
            msgStr = msg.getFieldAsString(msgField);
        } catch (Exception ignore) {
        }

        Serializable data = null;
        // msgasdata takes precedence, so when it is set, datafield is ignored.
        if (msgAsData) {
            data = msg;
        } else if (dataField != null) {
            try {
                data = msg.getFieldAsString(dataField);
            } catch (Exception ignore) {
            }
        }

        bin.addStep(msg.getTime(), id, msgStr, data);
    }

    /**
     * Create a TimeBinTail.
     */
    @Override
    public TimeBin createTimeBin(TimeSelection timeSelection, Object data,
                                 Object key) {
        // The bin keeps the maxSteps value in force when it is created. Later configuration does
        // not resize existing bins.
        return new TimeBinTail(maxSteps);
    }

}
