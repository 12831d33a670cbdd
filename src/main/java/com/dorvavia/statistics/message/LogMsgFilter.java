package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

/**
 * Selects the messages an analyzer receives (analyzer property "filter.classname"; the class
 * takes the AnalyzerConfiguration in its constructor).
 */
public interface LogMsgFilter {
    public boolean accept(LogMsg msg);
}
