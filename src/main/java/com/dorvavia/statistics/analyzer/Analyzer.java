package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Turns log messages into time bins. The manager calls message for each resolution the analyzer
 * counts in, and summarize to build the coarser resolutions.
 */
public interface Analyzer extends Serializable {

    public String getName();

    public AnalyzerConfiguration getConfiguration();

    public void configure(AnalyzerConfiguration config) throws IllegalArgumentException;

    /** Called when registered, before any message. */
    public void init(ServerAnalyzerContext context);

    public void setManager(Manager manager);

    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context);

    /** A new bin for key; data is what the caller passed to findTimeBin. */
    public TimeBin createTimeBin(TimeSelection timeSelection, Object data, Object key);

    /** Adds the groups of the source selections into nextTarget. */
    public void summarize(Iterator sourceTimeSelections, TimeBinGroup previousTarget,
                          TimeBinGroup nextTarget, ServerAnalyzerContext context);

    /** Called when next follows current, to carry state over. current may be null. */
    public void setupNewTimeBinGroup(TimeBinGroup current, TimeBinGroup next,
                                     ServerAnalyzerContext context);

    /** Called just before the group of a counting resolution is closed. */
    public void lastCallBeforeClose(TimeSelection aboutToBeClosed, ServerAnalyzerContext context);
}
