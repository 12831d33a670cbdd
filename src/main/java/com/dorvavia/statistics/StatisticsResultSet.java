package com.dorvavia.statistics;

import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;

import java.io.Serializable;

/**
 * The results for each time selection of one resolution within a selected interval.
 */
public interface StatisticsResultSet extends Serializable {

    public TimeInterval getSelection();

    public TimeResolution getResultResolution();

    /** The key of the selected time bins, or null for whole groups. */
    public Object getKey();

    public int getResultCount();

    public StatisticsResult getResult(int i);
}
