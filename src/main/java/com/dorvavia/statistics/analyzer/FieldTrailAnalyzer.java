package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * A TrailAnalyzer for messages with fields: each message adds the value of its field named by
 * "msg" as a step to the trail of the value of its field named by "key" (to the trail "." when
 * no key is configured or the message lacks it).
 */
public class FieldTrailAnalyzer extends TrailAnalyzer {
    static final long serialVersionUID = -4405927791372618014L;

    String keyField;
    String msgField;

    @Override
    protected void configureInternal(AnalyzerConfiguration config) throws IllegalArgumentException {
        keyField = config.getProperty("key", null);
        msgField = config.getProperty("msg", "msg");
    }

    /**
     * A message without the msg field adds no step; one without the key field goes to ".".
     */
    @Override
    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
        String step;
        try {
            step = msg.getFieldAsString(msgField);
        } catch (NoSuchFieldException e) {
            return;
        }
        String key = ".";
        try {
            if (keyField != null) {
                key = msg.getFieldAsString(keyField);
            }
        } catch (NoSuchFieldException e) {
        }
        ((TimeBinTrail) context.findTimeBin(timeSelection, key, null)).addStep(step);
    }
}
