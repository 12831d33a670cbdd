/*
 * Holds a start and stop date as given, with value equality against any DateSpan.
 */
package com.dorvavia.siteengine.timepublishing;

import java.util.Date;

public class SimpleDateSpan implements DateSpan {
    private Date startDate;
    private Date stopDate;

    public SimpleDateSpan(Date startDate, Date stopDate) {
        this.startDate = startDate;
        this.stopDate = stopDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public String toString() {
        return startDate.toString() + " - " + stopDate.toString();
    }

    /**
     * Any DateSpan with equal start and stop dates counts as equal, not only a SimpleDateSpan.
     */
    public boolean equals(Object obj) {
        if (obj instanceof DateSpan) {
            DateSpan dateSpan2 = (DateSpan) obj;
            if (getStartDate().equals(dateSpan2.getStartDate()) &&
                getStopDate().equals(dateSpan2.getStopDate())) {
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        // XOR makes a reversed span hash alike, and a span whose start equals its stop hashes to
        // 0.
        return startDate.hashCode() ^ stopDate.hashCode();
    }
}
