package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * The statistics manager: keeps analyzers and their time bin groups.
 */
public interface Manager extends ThinManager {

    /** The context of a registered analyzer, or null. */
    public AnalyzerContext getAnalyzerContext(String name);

    public TimeBinGroup getTimeBinGroup(String analyzerName, TimeSelection timeSelection);

    public TimeBinGroup getTimeBinGroup(String analyzerName, TimeSelection timeSelection,
                                        boolean closedOnly);

    /** The selections held in memory or storage, or null for an unknown analyzer. */
    public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName,
                                                        TimeResolution timeResolution);

    public TimeSelection getLatestNonEmptyTimeSelection(String analyzerName,
                                                        TimeResolution resolution, boolean closedOnly);

    /** Makes sure a client manager can reach its server. */
    public void ensureClientService();
}
