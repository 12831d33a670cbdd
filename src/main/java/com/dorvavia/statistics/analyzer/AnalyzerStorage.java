package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * Persistent storage of time bin groups. An analyzer that implements it stores its own groups.
 */
public interface AnalyzerStorage {

    public void save(TimeBinGroup group, ServerAnalyzerContext context) throws Exception;

    /** Fills group, whose selection names the stored one, with the bins that filter accepts. */
    public void load(TimeBinGroup group, ServerAnalyzerContext context, TimeBinFilter filter)
        throws Exception;

    public void remove(TimeSelection selection, ServerAnalyzerContext context) throws Exception;

    /** The stored selections of a resolution. */
    public TimeMultiSelection getStoredInfo(TimeResolution resolution, ServerAnalyzerContext context)
        throws Exception;
}
