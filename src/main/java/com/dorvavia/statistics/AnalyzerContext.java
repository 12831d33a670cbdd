package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * What a manager knows about one registered analyzer: its configuration and time bin groups.
 */
public interface AnalyzerContext extends ThinAnalyzerContext {

    public Manager getManager();

    public AnalyzerConfiguration getConfiguration();

    /** The group of a selection, from memory or persistent storage; null if there is none. */
    public TimeBinGroup getTimeBinGroup(TimeSelection timeSelection);

    public TimeBinGroup getFilteredTimeBinGroupCopy(TimeSelection timeSelection,
                                                    TimeBinFilter filter, boolean closedOnly);

    public TimeBinGroup getFilteredTimeBinGroupCopy(TimeBinGroup timeBinGroup, TimeBinFilter filter);

    public TimeBinGroup createTimeBinGroup(TimeSelection sel, Vector keys, TimeBin[] timeBins);

    /** Sorts the group's KeyedTimeBins; bins and keys get them from index from on. */
    public void sortTimeBinGroup(TimeBinGroup group, Comparator keyedTimeBinComparator,
                                 TimeBin[] bins, Vector keys, int from);

    public StatisticsResultSet getSelectedTimeBins(TimeSelection selection,
                                                   TimeResolution resultResolution, Object key);

    public StatisticsResultSet getSelectedTimeBinGroups(TimeSelection selection,
                                                        TimeResolution resultResolution);

    public List getSelectionsWithGroups(TimeSelection selection, TimeResolution resolution);

    /** The resolutions that receive messages directly. */
    public List getResolutionList();

    /** The configured presenter, or null. */
    public Presenter getPresenter();
}
