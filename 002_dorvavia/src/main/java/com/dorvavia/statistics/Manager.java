package com.dorvavia.statistics;

import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * The statistics manager: keeps analyzers and their time bin groups.
 */
public interface Manager extends ThinManager {

    public void register(Analyzer analyzer) throws IllegalArgumentException;

    public void register(String name, Analyzer analyzer) throws IllegalArgumentException;

    public void register(String name, AnalyzerConfiguration conf) throws IllegalArgumentException;

    public void unregister(Analyzer analyzer);

    public void filterAddType(Analyzer analyzer, String type);

    public void filterRemoveType(Analyzer analyzer, String type);

    public void filterRemoveTypeFilter(Analyzer analyzer);

    public AnalyzerContext getAnalyzerContext(String name);

    public AnalyzerContext getAnalyzerContext(Analyzer analyzer);

    public AnalyzerConfiguration getAnalyzerConfiguration(String name);

    public TimeBinGroup getTimeBinGroup(String analyzerName, TimeSelection timeSelection);

    public TimeBinGroup getTimeBinGroup(String analyzerName, TimeSelection timeSelection,
                                        boolean closedOnly);

    public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName,
                                                        TimeResolution timeResolution);

    public TimeSelection getLatestNonEmptyTimeSelection(String analyzerName,
                                                        TimeResolution resolution, boolean closedOnly);

    /** Makes sure a client manager can reach its server. */
    public void ensureClientService();

    public boolean isClient();

    public boolean isServer();
}
