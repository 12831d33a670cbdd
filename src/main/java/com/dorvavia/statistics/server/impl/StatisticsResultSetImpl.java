/*
 * Gathers the results of one query together with the selection, result resolution and key that the
 * query was asked with.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.StatisticsResult;
import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a selection, in the order added.
 */
public class StatisticsResultSetImpl implements StatisticsResultSet {
    static final long serialVersionUID = 2450893307658109813L;

    protected TimeInterval selection;
    protected TimeResolution resultResolution;
    protected Object key;
    /**
     * Results keep the order they were added in. add checks nothing, so duplicates or results of
     * another resolution are kept as given.
     */
    protected List<StatisticsResult> results = new ArrayList<StatisticsResult>();

    public StatisticsResultSetImpl(TimeSelection selection, TimeResolution resultResolution, Object key) {
        // The selection is kept as an interval whose start and end are both the given selection.
        this.selection = new TimeInterval(selection, selection);
        this.resultResolution = resultResolution;
        this.key = key;
    }

    public void add(StatisticsResult result) {
        results.add(result);
    }

    public TimeInterval getSelection() {
        return selection;
    }

    public TimeResolution getResultResolution() {
        return resultResolution;
    }

    public Object getKey() {
        return key;
    }

    public int getResultCount() {
        return results.size();
    }

    /**
     * i must lie from 0 to getResultCount() - 1; otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public StatisticsResult getResult(int i) {
        return results.get(i);
    }

    public String toString() {
        return "[StatisticsResultSet: " + selection + ", " + resultResolution + ", " + key + ", " + results + "]";
    }
}
