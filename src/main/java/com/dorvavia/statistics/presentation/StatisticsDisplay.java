/*
 * Supplies display choices for statistics views: every time and every key is included, a
 * selection's start time is formatted with Date.toString, and any time bin yields the same fixed
 * three-string array.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Date;
import java.util.logging.Logger;

public class StatisticsDisplay {
    protected static final String CLASS = StatisticsDisplay.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    public boolean includeTime() {
        return true;
    }

    public String formatDate(TimeSelection sel) {
        // Date.toString renders the start time in the JVM's default time zone.
        return new Date(sel.getStartTime()).toString();
    }

    public String[] getTimeBinValuesAsStrings(TimeBin bin) {
        return new String[] { "1", "2", "3" };
    }

    public boolean includeKey(@SuppressWarnings("unused")
    Object key) {
        return true;
    }
}
