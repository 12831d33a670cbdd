package com.dorvavia.statistics;

import com.dorvavia.statistics.time.TimeSelection;

import java.io.Serializable;

/**
 * One time selection's result: a time bin or a whole time bin group.
 */
public interface StatisticsResult extends Serializable {

    public TimeSelection getTimeSelection();

    /** The bin for the result set's key, or null. */
    public TimeBin getTimeBin();

    /** The whole group, or null when the result holds a single bin. */
    public TimeBinGroup getTimeBinGroup();
}
