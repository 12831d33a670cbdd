package com.dorvavia.cm.search.index.search.impl.timeslicing;

import java.util.Calendar;
import java.util.EnumSet;

/**
 * Denotes the different resolutions used to find time snapshots.
 * Ex. A DAY resolution means that for every day on the time interval, say 1 year, is used individually.
 */
public enum TimeResolution {

    /**
     * Constants are declared from finest to coarsest, and alignToResolution depends on that order.
     * The offset of 1 for MONTH matches the index's 1-based months. resetValue is what a finer
     * field gets when aligning: 1 for DAY, 0 for HOUR.
     */
    HOUR(Calendar.HOUR_OF_DAY, "hour", 0, 0), DAY(Calendar.DATE, "date", 0, 1), MONTH(Calendar.MONTH, "month", 1, 0), YEAR(Calendar.YEAR, "year", 0, 0);

    /**
     * Represents a resolution from java.util.Calendar.
     */
    private final int resolution;

    private final String fieldSuffix;

    private final int offset;

    private final int resetValue;

    private TimeResolution(int resolution, String fieldSuffix, int offset, int resetValue) {
        this.resolution = resolution;
        this.fieldSuffix = fieldSuffix;
        this.offset = offset;
        this.resetValue = resetValue;
    }

    public int getResolution() {
        return resolution;
    }

    public String getFieldSuffix() {
        return fieldSuffix;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Resets the Calendar object's fields of the finer resolutions in this enum.
     * I.e. for calendar represented as (2013,4,1,12,50) and the resolution DAY, the calendar will
     * result in (2013,4,1,0,50).
     */
    public void alignToResolution(Calendar calendar) {
        // range(this, YEAR) is this resolution and the coarser ones, so its complement is the
        // strictly finer ones. For MONTH this sets DATE to 1 and HOUR_OF_DAY to 0.
        for (TimeResolution timeResolution : EnumSet.complementOf(EnumSet.range(this, YEAR))) {
            calendar.set(timeResolution.getResolution(), timeResolution.resetValue);
        }
    }
}
