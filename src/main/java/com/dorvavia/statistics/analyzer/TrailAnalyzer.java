package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * A simple analyzer that collects messages in a trail. This class should be
 * subclassed to work with specific messages.
 */
public class TrailAnalyzer extends CommonAnalyzer {

    /**
     * Analyze messages. Not implemented for <code>TrailAnalyzer</code> itself.
     */
    @Override
    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
        // Not implemented.
    }

    /**
     * Create a TimeBinTrail.
     */
    @Override
    public TimeBin createTimeBin(TimeSelection timeSelection,
            Object data, Object key) {
        // Selection, data and key are ignored, and each call returns a new, empty trail. The
        // message method here adds nothing to it.
        return new TimeBinTrail();
    }
    
}
