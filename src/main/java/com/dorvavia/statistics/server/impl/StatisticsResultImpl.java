/*
 * Carries one query result: the selection it answers plus either a single bin or a whole group.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.StatisticsResult;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * A result holding either one time bin or one time bin group.
 */
public class StatisticsResultImpl implements StatisticsResult {
    static final long serialVersionUID = -1867408307591627473L;

    protected TimeSelection timeSelection;
    protected TimeBin timeBin;
    protected TimeBinGroup timeBinGroup;

    /**
     * Leaves timeBinGroup null, just as the other constructor leaves timeBin null. So exactly one
     * of the two getters returns a value, unless the value passed in was itself null.
     */
    public StatisticsResultImpl(TimeSelection timeSelection, TimeBin timeBin) {
        this.timeSelection = timeSelection;
        this.timeBin = timeBin;
    }

    public StatisticsResultImpl(TimeSelection timeSelection, TimeBinGroup timeBinGroup) {
        this.timeSelection = timeSelection;
        this.timeBinGroup = timeBinGroup;
    }

    public TimeSelection getTimeSelection() {
        return timeSelection;
    }

    public TimeBin getTimeBin() {
        return timeBin;
    }

    public TimeBinGroup getTimeBinGroup() {
        return timeBinGroup;
    }

    public String toString() {
        // Prints the group when there is one, otherwise the bin, which shows as null when it is
        // absent.
        return "[StatisticsResult: " + timeSelection + ", " + (timeBinGroup != null ? timeBinGroup.toString() : String.valueOf(timeBin)) + "]";
    }
}
