package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Comparator;
import java.util.Iterator;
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

    public TimeBinGroup getClosedTimeBinGroup(TimeSelection timeSelection);

    public TimeBinGroup getFilteredTimeBinGroupCopy(TimeSelection timeSelection,
                                                    TimeBinFilter filter, boolean closedOnly);

    public TimeBinGroup getFilteredTimeBinGroupCopy(TimeBinGroup timeBinGroup, TimeBinFilter filter);

    public TimeBinGroup getKeySelectedTimeBinGroupCopy(TimeSelection timeSelection, Iterator keys,
                                                       boolean closedOnly);

    public TimeBinGroup createTimeBinGroup(TimeSelection sel, Vector keys, TimeBin[] timeBins);

    public Vector sortTimeBinGroup(TimeBinGroup group, Comparator keyedTimeBinComparator);

    public void sortTimeBinGroup(TimeBinGroup group, Comparator keyedTimeBinComparator,
                                 TimeBin[] bins, Vector keys, int from);

    public TimeBin[][] sortTimeBinGroups(TimeSelection[] selections, int orderByColumn,
                                         Comparator keyedTimeBinComparator, Vector keys, int from, int cnt);

    public TimeBin[][] sortTimeBinGroups(TimeBinGroup[] groups, int orderByColumn,
                                         Comparator keyedTimeBinComparator, Vector keys, int from, int cnt);

    public StatisticsResultSet getSelectedTimeBins(TimeSelection selection,
                                                   TimeResolution resultResolution, Object key);

    public StatisticsResultSet getSelectedTimeBinGroups(TimeSelection selection,
                                                        TimeResolution resultResolution);

    public List getSelectionsWithGroups(TimeSelection selection, TimeResolution resolution);

    /** The resolutions that receive messages directly. */
    public List getResolutionList();

    /** The configured presenter, or null. */
    public Presenter getPresenter();

    /** Summarizes [from, to) into a new group from the stored resolutions. */
    public TimeBinGroup summarize(long from, long to);
}
